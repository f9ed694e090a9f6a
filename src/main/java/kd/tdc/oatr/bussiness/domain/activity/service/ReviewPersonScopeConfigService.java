/*
 * Finds the employees covered by a review scope configuration. Each sub-filter is run against the
 * business table its field maps to in the scope config, and the employee ids it matches are stored
 * under a key T0..Tn. In the combined filter's text, each sub-filter's text is then replaced by
 * its key. The parser turns that text into OR-ed groups of AND-ed keys. Ids are intersected within
 * each group and unioned across groups, and the talent files for the result are returned. The
 * search-info list must be built before the string replacement, because the keys and ids come from
 * it.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.ext.ScheduleServiceHelper;
import kd.tdc.oatr.common.bo.ReviewPersonSerchInfo;
import kd.tdc.tdcs.common.util.LogicExpressionParserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 功    能 根据盘点人员范围配置查询盘点人员
 *
 */
public class ReviewPersonScopeConfigService {
    private static final Log LOG = LogFactory.getLog(ReviewPersonScopeConfigService.class);
    /**
     * Shared static helper bound to the scope mapping entity; every config read in this class goes
     * through it.
     */
    private static final HRBaseServiceHelper BASE_SERVICE_HELPER = new HRBaseServiceHelper("oatr_personscopemapping");

    /**
     *
     * 盘点人员范围配置数据
     *
     */
    public DynamicObject[] listScopeConfigData() {
        // Only rows with a non-null number, in ascending number order; since the field lookup
        // keeps the last match, the row with the higher number wins when two rows share a field
        // name.
        return BASE_SERVICE_HELPER.queryOriginalArray(
                "metadataname,fieldname,fieldmetadataname,basefieldfilterconf,basefieldext",
                new QFilter[]{new QFilter("number", "is not null", "")}, "number asc");
    }

    /**
     * 查询符合盘点范围配置 qFilter 条件的人员
     *
     * @param qFilters 范围配置转换的符合查询format的 qFilter 列表
     * @param qFilter  最终组装的 qFilter 条件
     * @return 盘点人员范围
     */
    public DynamicObject[] getReviewPersons(List<QFilter> qFilters, QFilter qFilter,
                                            DynamicObject[] scopeConfigData, String taskId) {
        // Each sub-filter's toString text must appear verbatim in this string, or its key is never
        // substituted and the parser sees raw filter text.
        String qFilterStr = qFilter.toString();
        // 根据范围配置可以根据范围涉及的业务表，拿到每个业务表符合范围配置条件的员工ids
        List<ReviewPersonSerchInfo> reviewPersonSearchInfo = getReviewPersonSearchInfos(qFilters, scopeConfigData, taskId);
        // 转变为可解析的含or 和 and 的字符串：将qFilters的具体条件替换为标识key
        String parseSqlStr = getParseSqlStr(reviewPersonSearchInfo, qFilterStr, 0);
        try {
            // 解析后得到由and和or构成的员工ids逻辑表达式
            List<List<String>> filterParses = LogicExpressionParserUtils.parse(parseSqlStr, "AND", "OR");
            // 根据员工ids逻辑表达式计算得出最终的员工ids
            List<Long> empIds = reviewEmployeeIdCalculate(filterParses, reviewPersonSearchInfo);
            // 根据员工ids找出员工的人才档案，返回人员
            return ReviewEmployeeQueryService.getTalentFileByEmpIds(empIds);
        } catch (Exception exception) {
            // Any parsing, calculation or query failure is logged with its cause and surfaced only
            // as a localized business exception.
            LOG.error("ReviewPersonScopeConfigService.getReviewPersons error: ", exception);
            throw new KDBizException(ResManager.loadKDString("查询盘点人员信息异常，请联系管理员", "ReviewPersonScopeConfigService_0",
                    "tdc-oatr-business", new Object[0]));
        }
    }

    /**
     *
     * 计算员工ids得出最终的盘点范围中的员工ids
     *
     */
    public static List<Long> reviewEmployeeIdCalculate(List<List<String>> filterParses,
                                                       List<ReviewPersonSerchInfo> reviewPersonSerchInfos) {
        // Starts empty, so the first group is simply copied in; an empty parse result yields no
        // employees.
        List<Long> personIdsCalculate = new ArrayList<>(16);
        // 计算 andAll或orAll的并集、交集
        for (List<String> filterPars : filterParses) {
            List<Long> personIdsAnd = personIdCalculateAnd(filterPars, reviewPersonSerchInfos);
            // 计算andAll与orAll的并集
            personIdsCalculate = personIdCalculateOr(personIdsCalculate, personIdsAnd);
        }
        return personIdsCalculate;
    }

    /**
     *
     * 计算同时满足（交集）多条范围配置的员工ids
     *
     */
    public static List<Long> personIdCalculateAnd(List<String> filterParse,
                                                  List<ReviewPersonSerchInfo> reviewPersonSerchInfos) {
        // 复制一份，避免交集计算修改搜索信息中保存的员工ids
        List<Long> personIdsCalculateAnd = new ArrayList<>(getPersonIdsByKey(filterParse.get(0), reviewPersonSerchInfos));
        // Intersection starts from the first key's ids, so a single-key group returns exactly that
        // key's ids; an empty group would fail on get(0).
        for (int n = 1; n < filterParse.size(); n++) {
            String qFilterkey = filterParse.get(n);
            // An unknown key yields an empty list, which empties the whole group's intersection.
            List<Long> personIds = getPersonIdsByKey(qFilterkey, reviewPersonSerchInfos);
            // 计算交集
            personIdsCalculateAnd.retainAll(personIds);
        }
        return personIdsCalculateAnd;
    }

    /**
     *
     * 计算满足范围解析逻辑表达式的员工ids并集
     *
     */
    public static List<Long> personIdCalculateOr(List<Long> aList, List<Long> bList) {
        // Adds into and returns aList itself, skipping ids already present, so the result keeps
        // first-seen order without duplicates; the contains check is linear per element.
        for (int i = 0; i < bList.size(); i++) {
            if (!aList.contains(bList.get(i))) {
                aList.add(bList.get(i));
            }
        }
        return aList;
    }

    /**
     *
     * 获取根据范围配置查询符合条件员工ids
     *
     */
    public List<ReviewPersonSerchInfo> getReviewPersonSearchInfos(List<QFilter> qFilters, DynamicObject[] scopeConfigData) {
        // The empty task id disables progress reporting in the private overload.
        return getReviewPersonSearchInfos(qFilters, scopeConfigData, "");
    }
    /**
     *
     * @param qFilters 范围配置转换的符合查询format的 qFilter 列表
     * @param scopeConfigData 范围配置数据
     * @return 人员搜索列表
     */
    private List<ReviewPersonSerchInfo> getReviewPersonSearchInfos(List<QFilter> qFilters, DynamicObject[] scopeConfigData, String taskId) {
        int qFiltersSize = qFilters.size();
        // Mirrors i + 1 and is only used for progress.
        int count = 0;
        // 创建人员搜索信息列表
        List<ReviewPersonSerchInfo> reviewPersonSearchInfos = new ArrayList<>(qFiltersSize);
        for (int i = 0; i < qFiltersSize; i++) {
            ReviewPersonSerchInfo searchInfo = new ReviewPersonSerchInfo();
            // 对每个查询过滤器创建一个唯一标识符，为 T0, T1, T2, ..., Tn，用T+i表示
            String qFilterKey = "T" + i;
            searchInfo.setQfilterKey(qFilterKey);
            // 将当前查询过滤器赋值给人员搜索信息对象
            searchInfo.setQfilter(qFilters.get(i));
            // 获取当前查询过滤器的字段名
            String fieldName = qFilters.get(i).getProperty();
            // 通过字段名获取元数据名称
            // 根据 "."前一个具体属性值去匹配fieldMetaDataName，对应的metaDataName即为指定的属性表
            String metaDataName = this.getMetaDataNameByFieldName(fieldName, scopeConfigData);
            searchInfo.setMetaDataName(metaDataName);
            // 将当前人员搜索信息对象添加到列表中
            reviewPersonSearchInfos.add(searchInfo);
            // 查询当前元数据名称和查询过滤器下的盘点员工信息对象
            // qFilters[i]--属性范围, metaDataName--属性表
            DynamicObject[] searchDataInfo = ReviewEmployeeQueryService.getReviewEmployeeDOs(metaDataName, qFilters.get(i));
            // 将查询到的数据信息对象设置为当前人员搜索信息对象中
            searchInfo.setSearchDataInfos(searchDataInfo);
            // 将查询到的数据信息对象中获取的员工id列表设置为当前人员搜索信息对象的人员id列表中
            boolean isEmployeeTable = metaDataName.equals("hrpi_employee");
            // Rows from the employee table carry the employee id as their own id; other tables
            // must expose an employee reference instead.
            searchInfo.setPersonIds(getEmpIdsByDataInfo(searchDataInfo, isEmployeeTable));
            // 更新进度
            if (!HRStringUtils.isBlank(taskId)) {
                count += 1;
                // Integer percentage, e.g. 1 of 3 filters reports 33 and the last reports 100;
                // with no filters the loop never runs, so there is no division by zero.
                int percentageOfProcess = count * 100 / qFiltersSize;
                ScheduleServiceHelper.feedbackProgress(taskId, percentageOfProcess);
            }
        }
        return reviewPersonSearchInfos;
    }

    /**
     *
     * 从dataInfo上面一个一个去取员工id
     *
     */
    public static List<Long> getEmpIdsByDataInfo(DynamicObject[] searchDataDys, boolean isEmployeeTable) {
        // One id per returned row, in row order; duplicates across rows are kept here and only
        // removed later by the OR union.
        List<Long> empIds = new ArrayList<>(searchDataDys.length);
        for (DynamicObject searchDataDy : searchDataDys) {
            long empId;
            if (isEmployeeTable) {
                empId = searchDataDy.getLong("id");
            } else {
                empId = searchDataDy.getLong("employee.id");
            }
            empIds.add(empId);
        }
        return empIds;
    }

    /**
     *
     * 通过查询条件标识的key获取人员ids信息
     *
     */
    public static List<Long> getPersonIdsByKey(String key, List<ReviewPersonSerchInfo> reviewPersonSerchInfos) {
        // Falls back to an empty list when no search info has this key or its ids are null.
        List<Long> personIds = new ArrayList<>(16);
        for (int i = 0; i < reviewPersonSerchInfos.size(); i++) {
            if (key.equals(reviewPersonSerchInfos.get(i).getQfilterKey())
                    && reviewPersonSerchInfos.get(i).getPersonIds() != null) {
                // No break, so a later entry with the same key would win; keys are unique as built
                // above.
                personIds = reviewPersonSerchInfos.get(i).getPersonIds();
            }
        }
        return personIds;
    }

    /**
     *
     * 根据字段名获取元数据名称
     *
     */
    public static String getMetaDataNameByFieldName(String fieldName, DynamicObject[] scopeConfigData) {
        if (fieldName.contains(".")) {
            // Only the part before the first dot is matched, e.g. "dept.name" is looked up as
            // "dept".
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }
        String metaDataName = "";
        // Scans every row without breaking, so the last matching row decides the table.
        for (int i = 0; i < scopeConfigData.length; i++) {
            String configDataFieldName = scopeConfigData[i].getString("fieldmetadataname");
            if (fieldName.equals(configDataFieldName)) {
                metaDataName = scopeConfigData[i].getString("metadataname");
            }
        }
        return metaDataName;
    }

    /**
     *
     * 将查询条件字符串中的各 qFilter 替换为其标识key(或将key还原为 qFilter)，用于进行逻辑表达式的解析
     * T0是人员配置范围转换成查询语句的qfilter，只不过我们会将每条语句省略写成"T0"
     *
     *
     * @param reviewPersonSerchInfos 包含每个SQL语句对应的条件
     * @param qFilterStr SQL语句的字符串表示
     * @param parseType  解析类型（0表示将查询语句替换为Tn，其他值表示还原回去）
     * @return 替换后的字符串
     *
     */
    public static String getParseSqlStr(List<ReviewPersonSerchInfo> reviewPersonSerchInfos,
                                        String qFilterStr, int parseType) {
        // Replacements run in list order; parseType 0 swaps only the first occurrence of each filter text,
        // any nonzero parseType swaps keys back to filter text.
        for (int i = 0; i < reviewPersonSerchInfos.size(); i++) {
            String sqlStr = reviewPersonSerchInfos.get(i).getQfilter().toString();
            String sqlKeyStr = reviewPersonSerchInfos.get(i).getQfilterKey();
            // 进行替换，parseType为0表示查询语句--TN
            // 否则表示TN--查询语句
            if (parseType == 0) {
                qFilterStr = StringUtils.replaceOnce(qFilterStr, sqlStr, sqlKeyStr);
            } else {
                qFilterStr = qFilterStr.replace(sqlKeyStr, sqlStr);
            }
        }
        return qFilterStr;
    }
}
