/*
 * Reads review object records of "oatr_reviewobject" through one static helper, where each method
 * picks a filter (object ids, activity, employees, or caller-supplied filters) and a field list
 * sized for its caller. Results come back as the helper's DynamicObject arrays, except that
 * getReviewObjectReviewGroup reduces rows to distinct group ids and listReviewObjectData splits
 * very long activity-id lists into batches and concatenates the results. The methods share no
 * state beyond the helper and can be called in any order.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewObjectQueryService {

    /**
     * Shared helper bound to "oatr_reviewobject"; it is the class's only state.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 获取继承实体的盘点对象的覆盖、内部分组、原始映射分组、维度覆盖值
     *
     * @param pkIds
     * @return
     */
    public DynamicObject[] getReviewObjectEntity(List<Long> pkIds) {
        final QFilter idQFilter = new QFilter("id", "in", pkIds);
        // Selects each entry collection together with its subfields (dimension evaluation, map
        // before, dimension, map, error messages), plus the group and the comprehensive evaluation
        // fields.
        return HELPER.query("reviewgroup,entryentity_dimeval,entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem,entryentity_dimeval.dimevalvalue,entryentity_mapbefore,superevalstatus,advantage,disadvantage,devdirection,otherdirection,devplanexp,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue,entryentity_dimension,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,entryentity_dimension.dimorigvalue,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,reviewgroup.id,errormsgentry.errormsgcontent", new QFilter[]{idQFilter});
    }


    /**
     * 获取综合评价信息
     *
     * @param pkIds
     * @return
     */
    public DynamicObject[] getReviewObjectComprehensiveEval(List<Long> pkIds) {
        final QFilter idQFilter = new QFilter("id", "in", pkIds);
        return HELPER.query("id,superevalstatus,advantage,disadvantage,devdirection,otherdirection,devplanexp", new QFilter[]{idQFilter});
    }

    /**
     * Both filters must hold, so only objects of this activity whose employee is in empIds are
     * returned.
     */
    public DynamicObject[] getReviewObjectData(Long activityId, List<Long> empIds) {
        final QFilter activityIdQFilter = new QFilter("reviewactivity.id", "=", activityId);
        final QFilter empIdQFilter = new QFilter("employee", "in", empIds);
        return HELPER.query("id,employee.id,reviewstatus,company,company.number,company.name,adminorg,adminorg.number,adminorg.name,position,position.number,position.name,job,job.number,job.name,superevalemp,entryentity_dimension,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue",
                new QFilter[]{activityIdQFilter, empIdQFilter});
    }

    /**
     * 根据PKId获取盘点对象数据
     *
     * @param pkIds 盘点对象pk值
     * @return 盘点对象数据
     */
    public DynamicObject[] getReviewObjectData(List<Long> pkIds) {
        final QFilter idQFilter = new QFilter("id", "in", pkIds);
        return HELPER.query("id,reviewstatus,superevalemp,talentfile,employee,company,company.number,company.name,adminorg,adminorg.number,adminorg.name,position,position.number,position.name,job,job.number,job.name,entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,entryentity_dimension,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue",
                new QFilter[]{idQFilter});
    }

    /**
     * 根据活动ID获取盘点对象信息
     *
     * @param activityId 盘点活动ID
     * @return 盘点对象数据
     */
    public DynamicObject[] getReviewObjectData(Long activityId) {
        final QFilter activityIdQFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Loads a light field set (id, employee id, status, talent file) for every object of the
        // activity.
        return HELPER.query("id,employee.id,reviewstatus,talentfile", new QFilter[]{activityIdQFilter});
    }

    /**
     * 根据对象获取盘点组信息
     *
     * @param pkIds
     * @return
     */
    public List<Long> getReviewObjectReviewGroup(List<Long> pkIds) {
        final QFilter idQFilter = new QFilter("id", "in", pkIds);
        // distinct collapses objects sharing a group while keeping first-seen order; for example
        // objects in groups 7, 7, 9 give [7, 9].
        DynamicObject[] reviewObjs = HELPER.queryOriginalArray("id,employee,reviewstatus,reviewgroup.id" , new QFilter[]{idQFilter});
        return Arrays.stream(reviewObjs).map(reviewObj -> reviewObj.getLong("reviewgroup.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 查询盘点对象信息
     * <p>活动数量过多时根据activityId进行分批查询
     */
    public DynamicObject[] listReviewObjectData(List<Long> activityIds) {
        int size = activityIds.size();
        // Up to 500000 ids are queried in one call; longer lists are split into chunks of this
        // size.
        final int maxDBQuerySize = 500000;
        if (size <= maxDBQuerySize) {
            return getReviewObjects(activityIds);
        }
        // The capacity of 10 is only a starting size; the list grows as each batch is added.
        List<DynamicObject> reviewObjects = Lists.newArrayListWithExpectedSize(10);
        // For example 1,200,000 ids give batch 3, covering ranges [0, 500000), [500000, 1000000)
        // and [1000000, 1200000), with toIndex capped at size by Math.min.
        int batch = size / maxDBQuerySize + 1;
        for (int i = 0; i < batch; i++) {
            int fromIndex = i * maxDBQuerySize;
            int toIndex = Math.min(i * maxDBQuerySize + maxDBQuerySize, size);
            // subList is a view on the caller's list, so that list must not be structurally
            // changed while batching runs.
            List<Long> subActivityIds = activityIds.subList(fromIndex, toIndex);
            DynamicObject[] subReviewObjects = getReviewObjects(subActivityIds);
            reviewObjects.addAll(Arrays.asList(subReviewObjects));
        }
        return reviewObjects.toArray(new DynamicObject[0]);
    }

    /**
     * 获取对象
     *
     * @param activityIds activityIds
     * @return DynamicObject[]
     */
    private DynamicObject[] getReviewObjects(List<Long> activityIds) {
        final QFilter activityIdQFilter = new QFilter("reviewactivity.id", "in", activityIds);
        // Besides the object fields, loads the mapping entries before, after and as results, with
        // the calibration session stored on the current and result mappings.
        return HELPER.query("id,employee,reviewactivity,reviewstatus,superevalemp,talentfile,adminorg.id,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue," +
                "entryentity_map.calibratesession,entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_mapbefore.mapbeforevalue," +
                "entryentity_mapres,entryentity_mapres.mapkeyres,entryentity_mapres.mapvalueres,entryentity_mapres.calibratesessionres", new QFilter[]{activityIdQFilter});
    }

    public DynamicObject[] listReviewObjectDataWithFilter(List<Long> pkIds, List<QFilter> filters) {
        final QFilter idQFilter = new QFilter("id", "in", pkIds);
        // The id filter goes first, then the caller's filters, all passed as one array; filters
        // must not be null because its size is read here.
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(filters.size() + 1);
        filterList.add(idQFilter);
        filterList.addAll(filters);
        return HELPER.query("id,employee,reviewstatus,talentfile", filterList.toArray(new QFilter[0]));
    }

    public DynamicObject[] listReviewObjectIdWithFilter(QFilter[] filters) {
        return HELPER.query("id", filters);
    }

    public DynamicObject getReviewObject(String selectProperties, Long activityId, Long empId) {
        final QFilter activityIdQFilter = new QFilter("reviewactivity.id", "=", activityId);
        final QFilter empIdQFilter = new QFilter("employee", "=", empId);
        // The caller chooses the selected fields; activity and employee must both match for the
        // single object returned.
        return HELPER.queryOne(selectProperties, new QFilter[]{activityIdQFilter, empIdQFilter});
    }
}
