/*
 * Answers talent-map questions for a review activity: whether any map uses a percentage axis, and
 * which percentage dimensions are used. The two percentage methods load the activity's
 * talentmapentry rows themselves and parse each row's talentmapconfig_tag JSON into
 * TalentMapConfigInfo. Grid positions and map names are delegated to ReviewTalentMapQueryService,
 * which loads the activity, and ReviewTalentMapService, which computes the result. A null or zero
 * activity id always gives false or an empty map, never an exception.
 */
package kd.tdc.oatr.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewTalentMapService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;

/**
 * 应用层服务 - 人才地图配置相关处理
 */
public class ReviewTalentMapConfigApplicationService {

    private static final Log LOG = LogFactory.getLog(ReviewTalentMapConfigApplicationService.class);

    /**
     * Shared, stateless helper for the activity entity, used only by the two percentage methods.
     */
    private static final HRBaseServiceHelper ACTIVITY_HELPER =
            new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 判断盘点方案中是否存在百分比轴
     *
     * @param activityId 盘点活动id
     * @return true-存在百分比轴，false-不存在
     */
    public boolean hasPercentAxisMap(Long activityId) {
        if (activityId == null || activityId == 0) {
            return false;
        }
        // Only the entry collection and its config field are loaded, which is enough for the axis
        // checks below.
        DynamicObject activity = ACTIVITY_HELPER.loadOne(
                "talentmapentry,talentmapentry.talentmapconfig_tag",
                new QFilter[]{new QFilter("id", "=", activityId)});
        if (activity == null) {
            return false;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry == null || talentMapEntry.isEmpty()) {
            return false;
        }

        // An axis counts as a percentage axis when its value type's type string equals this enum
        // value.
        String percentValue = MapAxisValueTypeEnum.PERCENT.getValue();
        for (DynamicObject mapEntry : talentMapEntry) {
            String configData = mapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(configData)) {
                continue;
            }
            // Empty configs and configs that deserialize to null are skipped rather than treated
            // as errors.
            TalentMapConfigInfo configInfo = SerializationUtils.fromJsonString(configData, TalentMapConfigInfo.class);
            if (configInfo == null) {
                continue;
            }
            AxisInfo xAxis = configInfo.getxAxisInfo();
            AxisInfo yAxis = configInfo.getyAxisInfo();
            // Both axes are tested, and the first map with either a percentage x or y axis ends
            // the scan with true.
            boolean xIsPercent = xAxis != null && xAxis.getValueType() != null
                    && percentValue.equals(xAxis.getValueType().getType());
            boolean yIsPercent = yAxis != null && yAxis.getValueType() != null
                    && percentValue.equals(yAxis.getValueType().getType());
            if (xIsPercent || yIsPercent) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取盘点方案中百分比轴的维度配置信息
     * key=维度fid, value=维度名称
     *
     * @param activityId 盘点活动id
     * @return 百分比维度 fid -> 维度名称 的映射
     */
    public Map<Long, String> getPercentDimensionNames(Long activityId) {
        // LinkedHashMap keeps dimensions in the order first met across entries, x axis before y
        // within each entry.
        Map<Long, String> result = new LinkedHashMap<>();
        if (activityId == null || activityId == 0) {
            return result;
        }
        DynamicObject activity = ACTIVITY_HELPER.loadOne(
                "talentmapentry,talentmapentry.talentmapconfig_tag",
                new QFilter[]{new QFilter("id", "=", activityId)});
        if (activity == null) {
            return result;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry == null || talentMapEntry.isEmpty()) {
            return result;
        }

        String percentValue = MapAxisValueTypeEnum.PERCENT.getValue();
        for (DynamicObject mapEntry : talentMapEntry) {
            String configData = mapEntry.getString("talentmapconfig_tag");
            if (HRStringUtils.isEmpty(configData)) {
                continue;
            }
            TalentMapConfigInfo configInfo = SerializationUtils.fromJsonString(configData, TalentMapConfigInfo.class);
            if (configInfo == null) {
                continue;
            }
            AxisInfo xAxis = configInfo.getxAxisInfo();
            // An axis is recorded only if it is a percentage axis and has a non-empty id. The id
            // is parsed as a long, so a non-numeric id throws NumberFormatException.
            if (xAxis != null && xAxis.getValueType() != null
                    && percentValue.equals(xAxis.getValueType().getType()) && HRStringUtils.isNotEmpty(xAxis.getId())) {
                long dimId = Long.parseLong(xAxis.getId());
                // putIfAbsent keeps the first name seen. For example, if id "101" appears as axis
                // A and later as axis B, the result is {101=A}.
                result.putIfAbsent(dimId, xAxis.getName());
            }
            AxisInfo yAxis = configInfo.getyAxisInfo();
            if (yAxis != null && yAxis.getValueType() != null
                    && percentValue.equals(yAxis.getValueType().getType()) && HRStringUtils.isNotEmpty(yAxis.getId())) {
                long dimId = Long.parseLong(yAxis.getId());
                result.putIfAbsent(dimId, yAxis.getName());
            }
        }
        return result;
    }

    /**
     * 获取人才地图中每个人所在的地图坐标
     *
     * @param personDimensionData 人的维度数据 key=personId，value=(fid,value)
     * @param activityId          盘点活动id
     * @return 人才地图数据 key=personId，value-{mapTagId:网格名称}
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData,
                                                                   Long activityId) {
        // Calls the three-argument overload with percentage axes left out of the calculation.
        return getTalentMapGridPosition(personDimensionData, activityId, false);
    }

    /**
     * 获取人才地图中每个人所在的地图坐标
     *
     * @param personDimensionData 人的维度数据 key=personId，value=(fid,value)
     * @param activityId          盘点活动id
     * @param calcPercent         是否计算百分比轴
     * @return 人才地图数据 key=personId，value-{mapTagId:网格名称}
     */
    public Map<String, Map<Long, String>> getTalentMapGridPosition(Map<String, Map<Long, Object>> personDimensionData,
                                                                   Long activityId, boolean calcPercent) {
        ReviewTalentMapService reviewTalentMapService = new ReviewTalentMapService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();

        // Empty dimension data or a missing activity id is logged as an error and gives an empty
        // mutable map, not null.
        if (personDimensionData.isEmpty() || activityId == null || activityId == 0) {
            LOG.error("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params exists empty value, personDimensionData={}," +
                            "activityId={},calcPercent={}"
                    , personDimensionData, activityId, calcPercent);
            return Maps.newHashMap();
        }
        // Percentage calculation needs the activity loaded together with its dimension scheme;
        // otherwise the plain talent-map load is used.
        DynamicObject activity = calcPercent ? talentMapQueryService.getReviewTalentMapActivityWithDimScheme(activityId) :
                talentMapQueryService.getReviewTalentMapActivity(activityId);
        Map<String, Map<Long, String>> talentMapGridPositionInfo =
                reviewTalentMapService.getTalentMapGridPosition(personDimensionData, activity, calcPercent);

        // Logs the full input and result at info level, so very large batches produce large log
        // lines.
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapGridPosition: params is personDimensionData={},activityId={},calcPercent={}," +
                        " the result is {}",
                personDimensionData, activityId, calcPercent, talentMapGridPositionInfo);
        return talentMapGridPositionInfo;
    }

    /**
     * 获取人才地图名称信息
     *
     * @param activityId 盘点活动id
     * @return Map<id : name>
     */
    public Map<String, String> getTalentMapName(Long activityId) {
        // Both services are created before the id check, even when the method returns early.
        ReviewTalentMapService reviewTalentMapService = new ReviewTalentMapService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();


        if (activityId == null || activityId == 0) {
            return Maps.newHashMap();
        }
        // Uses the same activity load as the non-percentage grid query; map names do not need the
        // dimension scheme.
        DynamicObject activity = talentMapQueryService.getReviewTalentMapActivity(activityId);

        Map<String, String> talentMapNameInfo = reviewTalentMapService.getTalentMapNameInfo(activity);
        LOG.info("ReviewTalentMapConfigApplicationService.getTalentMapName: param activityId={}, the result={}",
                activityId, talentMapNameInfo);
        return talentMapNameInfo;
    }
}
