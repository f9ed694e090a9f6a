/*
 * Queries employee-related data for review: a paged load of records from any named employee
 * entity, restricted to valid rows by flag fields it finds in that entity's metadata. It also
 * loads talent files by employee id under primary, current and non-deleted assignment and position
 * conditions. The last method maps talent file ids to their org and affiliated admin-org ids.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员查询服务
 */
public class ReviewEmployeeQueryService {


    /**
     * Static helper for the talent file entity, shared by the talent file queries below.
     */
    private static final HRBaseServiceHelper TDCS_TALENTFILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");
    private static final int IN_PARAM_MAX_SIZE = 500000;
    /**
     * Page size for the id-keyed paging loop; a page shorter than this ends the loop.
     */
    private static final int QUERY_SIZE = 100000;

    /**
     * 查询可用员工id列表
     *
     * @param metaDataName 员工实体
     * @param qFilter      员工过滤条件
     * @return 员工列表
     */
    public static DynamicObject[] getReviewEmployeeDOs(String metaDataName, QFilter qFilter) {

        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(metaDataName);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(metaDataName);


        List<QFilter> qFilters = Lists.newArrayList(qFilter);
        // Flag filters are added only for properties this entity actually has and stores in the
        // database, so one method serves entities with different flag sets.
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (property.isDbIgnore()) {
                continue;
            }
            String propertyName = property.getName();
            switch (propertyName) {
                case "datastatus":
                case "iscurrentversion":
                case "iscurrentdata":
                case "isprimary":
                    qFilters.add(new QFilter(propertyName, "=", "1"));
                    break;
                case "isdeleted":
                    qFilters.add(new QFilter(propertyName, "=", "0"));
                    break;
                default:
                    break;

            }
        }
        long lastId = 0L;
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(10);
        boolean isEmployeeTable = metaDataName.equals("hrpi_employee");
        // The employee entity selects only id, while any other entity also selects its employee
        // reference.
        String selectField = isEmployeeTable ? "id" : String.join(",", "id", "employee");
        // 按id分页查询
        while (true) {
            // Each page copies the base filters and adds id > lastId. Together with the "id asc"
            // order, this makes the next page start after the last row already read.
            List<QFilter> qFilterList = Lists.newArrayList(qFilters);
            QFilter idFilter = new QFilter("id", ">", lastId);
            qFilterList.add(idFilter);
            DynamicObject[] dynamicObjects = baseServiceHelper.load(selectField, qFilterList.toArray(new QFilter[0]), "id asc", QUERY_SIZE);

            if (dynamicObjects == null || dynamicObjects.length == 0) {
                break;
            }
            // Example: a first page of 100000 rows ending at id 900 sets lastId to 900 and loops;
            // a later page of 40000 rows is added and ends the loop.
            lastId = dynamicObjects[dynamicObjects.length - 1].getLong("id");
            result.addAll(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
            if (dynamicObjects.length < QUERY_SIZE) {
                break;
            }
        }

        return result.toArray(new DynamicObject[0]);
    }


    /**
     * 通过员工id列表查询人才档案
     *
     * @param empIds 员工id列表
     * @return 人才档案集合
     */
    public static DynamicObject[] getTalentFileByEmpIds(List<Long> empIds) {
        // Talent files must match the given employees, have a primary, non-deleted assignment with
        // status "1", a primary, current, non-deleted position relation, and datastatus "1".
        QFilter qFilter = new QFilter("employee", "in", empIds);
        QFilter assPriQFilter = new QFilter("assignment.isprimary", "=", "1");
        QFilter assStatusQFilter = new QFilter("assignment.assignmentstatus", "=", "1");
        QFilter assDeleteQFilter = new QFilter("assignment.isdeleted", "=", "0");
        QFilter empPriQFilter = new QFilter("empposrel.isprimary", "=", "1");
        QFilter empCurrQFilter = new QFilter("empposrel.iscurrentdata", "=", "1");
        QFilter empDeleteQFilter = new QFilter("empposrel.isdeleted", "=", "0");
        QFilter dataStatus = new QFilter("datastatus", "=", "1");
        String selectFields = String.join(",", "id", "employee",
                "org", "empposrel",
                "affiliateadminorg");
        return TDCS_TALENTFILE_HELPER.load(selectFields,
                new QFilter[]{qFilter,
                        assPriQFilter, assDeleteQFilter, assStatusQFilter,
                        empPriQFilter, dataStatus, empCurrQFilter, empDeleteQFilter});
    }

    /**
     * 获取人才档案的组织信息
     *
     * @param talentFileIds 人才档案id
     * @return map
     * {人才档案id： {org：组织id, adminorg：行政组织id}}
     */
    public static Map<Long, Map<String, Object>> queryTalentFileOrgInfo(List<Long> talentFileIds) {

        Map<Long, Map<String, Object>> result = Maps.newHashMapWithExpectedSize(talentFileIds.size());
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(talentFileIds)) {
            return result;
        }
        DynamicObject[] talentFiles = TDCS_TALENTFILE_HELPER.load(
                String.join(",", "id", "org.id", "org.name", "affiliateadminorg.id", "affiliateadminorg.name")
                , new QFilter[]{
                        new QFilter("id", "in", talentFileIds)
                });

        if (talentFiles == null || talentFiles.length == 0) {
            return result;
        }
        for (DynamicObject talentFile : talentFiles) {
            Long talentFileId = talentFile.getLong("id");
            // key 为组织类型，value 为组织id
            Map<String, Object> orgInfo = Maps.newHashMapWithExpectedSize(2);
            // Each talent file found gets an entry. Its "org" and "adminorg" keys are filled only
            // when the matching reference is set, so the inner map may be empty, and ids not found
            // are absent from the result.
            DynamicObject org = talentFile.getDynamicObject("org");
            if (org != null) {
                orgInfo.put("org", org.getLong("id"));
            }
            DynamicObject adminOrg = talentFile.getDynamicObject("affiliateadminorg");
            if (adminOrg != null) {
                orgInfo.put("adminorg", adminOrg.getLong("id"));
            }

            result.put(talentFileId, orgInfo);
        }
        return result;
    }

}
