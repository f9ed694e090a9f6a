/*
 * Reads and writes records of the oatr_reviewobject entity through one shared helper, mostly
 * filtering by review activity and by whether reviewgroup is zero, which the code treats as the
 * object not having joined a group. Each query names only the fields it selects.
 * resetReviewObjMapBeforePos rebuilds the map-before rows only in memory, so a later save is
 * needed to keep them. updateCalibrateResult and setReviewObjectAbnormalInfo load the objects,
 * change them and write them back themselves.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 评审人领域服务
 */
public class ReviewObjectService {

    /**
     * Shared by every instance and method, so all reads and writes go to the oatr_reviewobject
     * entity.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    private static final Log LOG = LogFactory.getLog(ReviewObjectService.class);
    /**
     * 构造空评审人单据
     * @param size 评审人个数
     * @return dys
     */
    public List<DynamicObject> generatorEmptyObjs(int size){
        // Returns size new unsaved objects built from the entity's template; size 0 gives an empty
        // list, and a negative size makes the Guava list factory throw IllegalArgumentException.
        List<DynamicObject> emptyReviewObjects = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            emptyReviewObjects.add(REVIEW_OBJECT_HELPER.generateEmptyDynamicObject());
        }
        return  emptyReviewObjects;
    }
    /**
     * 保存评审对象
     * @param reviewObjects 评估人对象
     */
    public void save(List<DynamicObject> reviewObjects){
        // The whole list goes to the helper's save in one call, as an array.
        REVIEW_OBJECT_HELPER.save(reviewObjects.toArray(new DynamicObject[0]));
    }

    public void save(DynamicObject[] reviewObjects){
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    /**
     * 按主键删除评审对象
     * @param reviewObjects 评估人对象
     */
    public void delete(List<DynamicObject> reviewObjects){
        // Only each object's primary key is used, so the passed objects need to carry their id but
        // nothing else.
        Object[] deleteIds =
            reviewObjects.stream().map(DataEntityBase::getPkValue).toArray(Object[]::new);
        REVIEW_OBJECT_HELPER.delete(deleteIds);
    }
    /**
     * 判断是否存在
     * @param filters qfs
     * @return flag
     */
    public boolean isExists(QFilter[] filters){
        return REVIEW_OBJECT_HELPER.isExists(filters);
    }
    /**
     * Returns every object of the activity, joined or not, with its dimension, map-before and
     * error-message entries.
     */
    public DynamicObject[] getReviewObjectByActivityId(long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        return REVIEW_OBJECT_HELPER.query("talentfile,id,reviewgroup,entryentity_dimension,entryentity_mapbefore,"
            + "errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent",
            new QFilter[]{activityFilter});
    }


    /**
     * The reviewgroup != 0 condition keeps only objects assigned to a group, and only talentfile
     * and reviewgroup are loaded.
     */
    public DynamicObject[] listJoinedReviewObjects(long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "!=",0L);
        return REVIEW_OBJECT_HELPER.load(String.join(",","talentfile","reviewgroup" ), new QFilter[]{activityFilter,reviewGroupFilter});
    }

    /**
     * Counts the same set listJoinedReviewObjects returns, without loading any rows.
     */
    public int countJoinedReviewObjects(long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "!=",0L);
        return REVIEW_OBJECT_HELPER.count("oatr_reviewobject", new QFilter[]{activityFilter,reviewGroupFilter});
    }

    /**
     * Narrows one activity's joined objects to the given talent files and loads employee,
     * reviewgroup and talentfile.
     */
    public DynamicObject[] listJoinedReviewObjectsByTalentFileIds(long activityId,List<Long> talentFileIds){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        QFilter talentFileIdFilter = new QFilter("talentfile.id", "in",talentFileIds);
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "!=",0L);
        return REVIEW_OBJECT_HELPER.load(String.join(",","employee","reviewgroup","talentfile" ), new QFilter[]{activityFilter,talentFileIdFilter,reviewGroupFilter});
    }

    /**
     * Uses the same condition that deleteNotJoinedObj deletes by and returns only talentfile.
     */
    public DynamicObject[] listNotJoinedReviewObjects(long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        //  没有加入的就是评审组为0的
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "=",0L);
        return REVIEW_OBJECT_HELPER.query("talentfile", new QFilter[]{activityFilter,reviewGroupFilter });
    }

    /**
     * There is no group condition, so joined and not-joined objects both come back, loaded with
     * the entity's full field set.
     */
    public DynamicObject[] listReviewObjectsByTalentFileIds(List<Long> talentFileIds,long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        QFilter talentFileFilter = new QFilter("talentfile.id", "in",talentFileIds);
        return REVIEW_OBJECT_HELPER.loadDynamicObjectArray("oatr_reviewobject",new QFilter[]{activityFilter,talentFileFilter});
    }

    public DynamicObject[] listJoinedReviewObjectsByActivityId(long activityId){
        QFilter activityFilter = new QFilter("reviewactivity", "in",activityId);
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "!=",0L);
        return REVIEW_OBJECT_HELPER.loadDynamicObjectArray("oatr_reviewobject",new QFilter[]{activityFilter,reviewGroupFilter});
    }

    /**
     * Across several activities, fetches activity status, admin org, review status and group for
     * joined objects only.
     */
    public DynamicObject[] getJoinedReviewObjectsByActivityIds(List<Long> activityIds){
        QFilter activityFilter = new QFilter("reviewactivity", "in",activityIds);
        QFilter reviewGroupFilter = new QFilter("reviewgroup", "!=",0L);
        return REVIEW_OBJECT_HELPER.query("reviewactivity.activitystatus,adminorg,reviewstatus,reviewgroup",new QFilter[]{activityFilter,reviewGroupFilter});
   }

    /**
     * The filter is on the object id; it selects the fields
     * listReviewObjectIsDelete relies on.
     */
    public DynamicObject[] listReviewObject(List<Long> reviewObjIds){
        QFilter idFilter = new QFilter("id", "in",reviewObjIds);
        return REVIEW_OBJECT_HELPER.query("talentfile,id,superevalemp,reviewgroup,reviewstatus",new QFilter[]{idFilter});
    }

    public DynamicObject[] listReviewObjectMapData(List<Long> reviewObjIds){
        QFilter idFilter = new QFilter("id", "in",reviewObjIds);
        return REVIEW_OBJECT_HELPER.query("id,reviewstatus,entryentity_map,entryentity_map.mapkey,entryentity_map.mapvalue,"
                + "entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_map.calibratesession",
                new QFilter[]{idFilter});
    }

    /**
     * Maps each found id to true when its reviewgroup.id is 0. For ids [1,2] where only object 2
     * has group 0, the result is {1=false, 2=true}. Ids that are not found are left out, and if an
     * id occurs twice the first value is kept.
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> reviewObjIds){
        DynamicObject[] reviewObjects = listReviewObject(reviewObjIds);
        if (ArrayUtils.isEmpty(reviewObjects)) {
            return Collections.emptyMap();
        }
        return Arrays.stream(reviewObjects).collect(
                Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("reviewgroup.id") == 0L,(v1,v2)->v1));
    }

    /**
     * Loads only reviewgroup and returns the single object with this id.
     */
    public DynamicObject getReviewObject(long id){
        QFilter idFilter = new QFilter("id", "=",id);
        return REVIEW_OBJECT_HELPER.loadOne("reviewgroup",new QFilter[]{idFilter});
    }

    /**
     * 给员工对应的评审人添加异常信息标记
     * @param empId id
     */
    public void setReviewObjectAbnormalInfo(Long empId, LocaleString abnormalInfo,String abnormaType) {
        // The objects must have one of status codes B, C or D to be marked.
        List<String> queryStatus = new ArrayList<>(2);
        queryStatus.add(ObjectStatusEnum.WAIT_START.getCode());
        queryStatus.add(ObjectStatusEnum.GOING_UNCHECK.getCode());
        queryStatus.add(ObjectStatusEnum.GOING_CHECK.getCode());
        QFilter employeeFilter = new QFilter("employee", "=", empId);
        QFilter statusFilter = new QFilter("reviewstatus", "in", queryStatus);
        // Loads every object of the employee in those statuses with its existing error-message
        // rows.
        DynamicObject[] reviewObjectDOs = REVIEW_OBJECT_HELPER.load("id,talentfile,errormsgentry,errormsgentry.errormsgtype,errormsgentry.errormsgcontent",
                new QFilter[] { employeeFilter, statusFilter });
        List<DynamicObject> updateErrMsgObjs = Lists.newArrayList();
        for (DynamicObject markErrorMsgObj : reviewObjectDOs) {
            DynamicObjectCollection errorMsgEntry = markErrorMsgObj.getDynamicObjectCollection("errormsgentry");
            // A row is added only if none of that type exists yet, so repeated calls never
            // duplicate a type and never replace the content of an existing row.
            boolean present = errorMsgEntry.stream()
                    .anyMatch(obj -> obj.getString("errormsgtype").equals(abnormaType));
            if (!present) {
                DynamicObject msgEntry = errorMsgEntry.addNew();
                msgEntry.set("errormsgtype", abnormaType);
                msgEntry.set("errormsgcontent", abnormalInfo);
                updateErrMsgObjs.add(markErrorMsgObj);
            }
        }
        // The write is skipped when nothing changed, and only the objects that got a new row are
        // updated.
        if (CollectionUtils.isNotEmpty(updateErrMsgObjs)) {
            REVIEW_OBJECT_HELPER.updateDatas(updateErrMsgObjs.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Deletes straight by filter without loading anything; objects already in a group are kept.
     */
    public void deleteNotJoinedObj(long activityId) {
        QFilter activityFilter = new QFilter("reviewactivity", "=",activityId);
        //  评审组为0的没有加入评审组。
        QFilter groupFilter = new QFilter("reviewgroup", "=",0L);
        REVIEW_OBJECT_HELPER.deleteByFilter(new QFilter[]{activityFilter,groupFilter});
    }


    /**
     * 根据批次获取评审人数
     * @param activityIds 批次ids
     * @return Map<id, reviewobjnum>
     */
    public Map<Long, Long> getReviewObjectNumByActivity(List<Long> activityIds) {
        // Builds a map from activity id to its number of joined objects. Three joined rows under
        // activity 10 and one under 11 give {10=3, 11=1}; an activity with none is absent, not
        // mapped to 0.
        QFilter activityFilter = new QFilter("reviewactivity", "in",activityIds);
        QFilter groupFilter = new QFilter("reviewgroup", "!=",0L);
        DynamicObject[] objs = REVIEW_OBJECT_HELPER.queryOriginalArray("id,reviewactivity.id",new QFilter[]{activityFilter,groupFilter});
        return Arrays.stream(objs)
                .collect(
                        Collectors.groupingBy(obj -> obj.getLong("reviewactivity.id"), Collectors.counting()));
    }

    /**
     * Rebuilds each object's entryentity_mapbefore from its dimension values, changing the objects
     * in memory only, with no save here. If the list is empty or the activity is null, it logs a
     * warning and returns.
     */
    public void resetReviewObjMapBeforePos(List<DynamicObject> reviewObjectList, DynamicObject reviewActivity) {
        if (CollectionUtils.isEmpty(reviewObjectList) || reviewActivity == null) {
            LOG.warn("resetReviewObjMapBeforePos param error");
            return;
        }
        long reviewActivityId = reviewActivity.getLong("id");
        // reviewObjectId -> (dimensionId -> value)
        Map<String, Map<Long, Object>> personDimensionData =
                reviewObjectList.stream().collect(Collectors.toMap(reviewObjDO -> reviewObjDO.getString("id"),
                        reviewObjDO -> reviewObjDO.getDynamicObjectCollection("entryentity_dimension").stream()
                                .collect(Collectors.toMap(dimRow -> dimRow.getLong(PropUtils.getIdDot("dimension")),
                                        dimRow -> dimRow.get("dimensionvalue"), (v1, v2) -> v1)),
                        (v1, v2) -> v1));
        ReviewTalentMapConfigApplicationService mapConfigService =
                new ReviewTalentMapConfigApplicationService();
        // The result is keyed by the same string id and maps each talent map id to a grid position
        // for this activity.
        Map<String, Map<Long, String>> talentMapGridPosition =
                mapConfigService.getTalentMapGridPosition(personDimensionData, reviewActivityId);
        LOG.info("resetReviewObjMapBeforePos,personDimensionData:{}, reviewActivityId:{},talentMapGridPosition:{}",
                    personDimensionData, reviewActivityId, talentMapGridPosition);
        for (DynamicObject reviewObjectDO : reviewObjectList) {
            DynamicObjectCollection mapBeforeEntry =
                    reviewObjectDO.getDynamicObjectCollection("entryentity_mapbefore");
            // The rows are cleared before anything is added, so an object with no positions ends
            // with no map-before rows rather than stale ones.
            mapBeforeEntry.clear();
            Map<Long, String> positionInfo = talentMapGridPosition.get(reviewObjectDO.getString("id"));
            if (kd.bos.orm.util.CollectionUtils.isEmpty(positionInfo)) {
                continue;
            }
            positionInfo.forEach((mapId, positionValue) -> {
                // A map whose position is empty gets no row.
                if (HRStringUtils.isEmpty(positionValue)) {
                    return;
                }
                DynamicObject mapBeforeRow = mapBeforeEntry.addNew();
                mapBeforeRow.set("mapbeforekey", mapId);
                mapBeforeRow.set("mapbeforevalue", positionValue);
            });
        }
    }

    /**
     * For each object that has a non-empty result in calibrateResultData, writes that result and
     * sessionId into its entryentity_map row keyed by mapIdKey, adding the row if it is missing.
     * All loaded objects are then persisted.
     */
    public void updateCalibrateResult(List<Long> reviewObjIds, Map<Long, String> calibrateResultData,
                                      String mapIdKey, long sessionId) {
        DynamicObject[] reviewObjectMapData = this.listReviewObjectMapData(reviewObjIds);
        if (ArrayUtils.isEmpty(reviewObjectMapData)) {
            return;
        }
        for (DynamicObject reviewObject : reviewObjectMapData) {
            String reviewStatus = reviewObject.getString("reviewstatus");
            // Every loaded object moves from GOING_UNCHECK to GOING_CHECK, even one with no
            // calibration result.
            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())) {
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
            }
            DynamicObjectCollection entryEntityMap =
                        reviewObject.getDynamicObjectCollection("entryentity_map");
                String calibrateResult = calibrateResultData.get(reviewObject.getLong("id"));
                if (HRStringUtils.isNotEmpty(calibrateResult)) {
                    // Only the first row whose mapkey matches is overwritten; a new row is added
                    // only when none matches.
                    DynamicObject entryEntity = entryEntityMap.stream().filter(
                            entry -> HRStringUtils.equals(mapIdKey, entry.getString("mapkey"))).findFirst()
                                    .orElseGet(entryEntityMap::addNew);
                    entryEntity.set("mapkey", mapIdKey);
                    entryEntity.set("mapvalue", calibrateResult);
                    entryEntity.set("calibratesession",sessionId);
                }

        }

        // All loaded objects are written back, including those left unchanged.
        REVIEW_OBJECT_HELPER.update(reviewObjectMapData);
    }

}
