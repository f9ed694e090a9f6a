/*
 * Reads review activities of the oatr_reviewactivity entity together with their talent map rows,
 * in variants that add dimension row fields. Two methods narrow the talent map rows after loading:
 * one keeps only the row with a given entry id, and the other keeps only rows flagged as default.
 * The narrowing is done in memory on the returned object, so callers get an activity whose
 * talentmapentry collection holds only the chosen rows.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才地图设置
 */
public class ReviewTalentMapQueryService {


    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");


    /**
     * 查询盘点活动的人才地图设置
     */
    public DynamicObject getReviewTalentMapActivity(Long activityId) {
        // Returns the activity with all its talent map rows and the comprehensiveeval field,
        // without narrowing.
        return REVIEW_ACTIVITY_HELPER.queryOne("id,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,comprehensiveeval,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", activityId);
    }


    /**
     * Adds each dimension row's review dimension and evaluation scheme to the talent map fields.
     */
    public DynamicObject getReviewTalentMapActivityWithDimScheme(Long activityId) {
        return REVIEW_ACTIVITY_HELPER.queryOne("id,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,comprehensiveeval,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", activityId);
    }

    /**
     * Adds each dimension row's review dimension, selection status and dimension evaluation
     * instead of its scheme.
     */
    public DynamicObject getReviewDimensionAndTalentMapActivity(Long activityId) {
        return REVIEW_ACTIVITY_HELPER.queryOne("id,dimesionentry.reviewdimension,dimesionentry.selectstatus,dimesionentry.dimevaluation,talentmapentry.id,talentmapentry.referstrategy,comprehensiveeval,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", activityId);
    }



    /**
     * 查询指定分录的人才地图设置
     * @param activityId 活动实体主键
     * @param mapEntryId 人才地图设置分录主键
     * @return 活动实体
     */
    public DynamicObject getOneTalentMapConfig(Long activityId, Long mapEntryId) {
        QFilter actIdFilter = new QFilter("id", QCP.equals, activityId);
        QFilter mapIdFilter = new QFilter("talentmapentry.id", QCP.equals, mapEntryId);
        DynamicObject activityObj = REVIEW_ACTIVITY_HELPER.queryOne("id,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,comprehensiveeval,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime",
                new QFilter[]{actIdFilter, mapIdFilter});
        // Both filters go into one query; when it finds nothing, null is returned straight away.
        if (activityObj == null) {return null;}
        DynamicObjectCollection talentMapEntry = activityObj.getDynamicObjectCollection("talentmapentry");
        if (!CollectionUtils.isEmpty(talentMapEntry)) {
            // Drops every row whose id differs from mapEntryId, so at most the requested row
            // remains. For example, with rows 11, 12 and 13 and mapEntryId 12, only row 12 is
            // left; a null or empty collection is left as it is.
            talentMapEntry.removeIf(mapEntry -> !mapEntryId.equals(mapEntry.getLong("id")));
        }
        return activityObj;
    }


    /**
     * 查询默认的人才地图设置
     * @param activityId 活动实体主键
     * @return 活动实体
     */
    public DynamicObject getDefaultTalentMapConfig(Long activityId) {
        // Unlike getOneTalentMapConfig, only the activity id is filtered, so all rows are loaded
        // before narrowing.
        QFilter actIdFilter = new QFilter("id", QCP.equals, activityId);
        DynamicObject activityObj = REVIEW_ACTIVITY_HELPER.queryOne("id,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,comprehensiveeval,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime",
                new QFilter[]{actIdFilter});
        if (activityObj == null) {return null;}
        DynamicObjectCollection talentMapEntry = activityObj.getDynamicObjectCollection("talentmapentry");
        if (!CollectionUtils.isEmpty(talentMapEntry)) {
            // Keeps only rows whose isdefaultmap flag is true, and keeps them all if several are
            // flagged. If none is flagged the collection is emptied but the activity is still
            // returned, so callers must handle an empty row set.
            talentMapEntry.removeIf(mapEntry -> !mapEntry.getBoolean("isdefaultmap"));
        }
        return activityObj;
    }


}
