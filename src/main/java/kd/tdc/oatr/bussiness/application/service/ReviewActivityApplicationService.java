package kd.tdc.oatr.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.ext.AdminorgExternalService;
import kd.tdc.oatr.bussiness.application.ext.HRCSDataPermissionService;
import kd.tdc.oatr.bussiness.application.ext.TalentFileQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewEmployeeQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTemplateService;
import kd.tdc.oatr.bussiness.domain.reviewplan.service.ReviewPlanService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;
import kd.tdc.tdcs.bussiness.application.service.ReviewResultApplicationService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReviewActivityApplicationService {
    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);
    /**
     * Used only by deleteDynamicColumnData, which re-queries review objects with just their map
     * and pre-map entry fields and saves them back through the same helper.
     */
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");



    /**
     * 盘点活动保存逻辑
     *
     * @param dataEntity dataEntity
     */
    public void saveReviewActivity(DynamicObject dataEntity, OperateOption operateOption) {

        // Both services are passed as method references, so updateActivityNumOfRef applies the
        // computed count deltas to activity templates through the first and to review plans
        // through the second.
        ReviewPlanService reviewPlanService = new ReviewPlanService();
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
        // 初始化 盘点小组
        initReviewGroup(dataEntity);

        // 已有活动：移除已删除的人才地图相关数据
        activityUpdate(dataEntity, this::refreshDataByTplChange);

        // 更新活动模版配置活动数量
        Map<DynamicObject, Integer> activityTplNumOfRef = updateActivityNumOfRef("activitytemplate", dataEntity, reviewActivityTplService::updateTemplateActivityNumOfRef);
        // The delta map is serialized to Base64 and stored on the operation option under
        // "update_num_flag" + "activitytemplate". Switching an existing activity from template A
        // to template B yields {A: -1, B: 1}. An unchanged template yields an empty map, which is
        // still serialized and stored.
        operateOption.setVariableValue("update_num_flagactivitytemplate", SerializationUtils.serializeToBase64(activityTplNumOfRef));

        // 更新活动方案配置活动数量
        Map<DynamicObject, Integer> activityPlanNumOfRef = updateActivityNumOfRef("reviewplan", dataEntity, reviewPlanService::updatePlanActivityNumOfRef);
        // Same step for the review plan reference, stored under "update_num_flag" + "reviewplan".
        // A new activity with plan P stores {P: 1}.
        operateOption.setVariableValue("update_num_flagreviewplan", SerializationUtils.serializeToBase64(activityPlanNumOfRef));

        // updateReviewPersonNumber counts joined review objects for this id and writes the count
        // back to the activity. It runs after the group and map changes above.
        long activityId = dataEntity.getLong("id");

        // 更新盘点对象参与人数
        updateReviewPersonNumber(activityId);
    }

    /**
     * 已有盘点活动重置已加入盘点对象的映射前宫格
     *
     * @param dataEntity dataEntity
     */
    public void updateReviewObjMapBeforePos(DynamicObject dataEntity) {
        // Runs only when the activity was loaded from the database; a new activity has no joined
        // review objects whose pre-mapping grid could need resetting.
        activityUpdate(dataEntity, this::resetReviewObjMapBeforePos);
    }

    /**
     * Loads the activity's joined review objects and lets ReviewObjectService rewrite their
     * pre-mapping grid data against the activity as currently edited. It then saves the whole list
     * in one call, including objects whose data did not change.
     */
    private void resetReviewObjMapBeforePos(DynamicObject activityObj) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        long activityId = activityObj.getLong("id");

        // 盘点对象修改映射前宫格（旧）
        DynamicObject[] joinedReviewObj = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObj);
        log.info("ReviewActivityApplicationService.resetReviewObjMapBeforePos");
        reviewObjectService.resetReviewObjMapBeforePos(joinedReviewObjList, activityObj);
        reviewObjectService.save(joinedReviewObjList);
    }

    /**
     * 移除已从活动中删除的人才地图对应的盘点对象数据和会话地图
     *
     * @param activityObj 当前dataEntity
     */
    private void refreshDataByTplChange(DynamicObject activityObj) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        long activityId = activityObj.getLong("id");

        // 界面删除人才地图：盘点对象的人才地图值、已发起盘点会中的人才地图都移除
        DynamicObject[] joinedReviewObj = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
        List<DynamicObject> joinedReviewObjList = Lists.newArrayList(joinedReviewObj);

        // The stored copy of the activity is read so its talentmapentry ids can be compared with
        // the edited entity. Ids present in storage but missing from the edit belong to talent
        // maps removed in this save.
        DynamicObject dbReviewActivity = reviewActivityService.getReviewActivity(activityId);
        // 比较两个的 mapentry 的 id，db有cur无的即为已删除的人才地图
        List<Long> curTalentMapEntryId = activityObj.getDynamicObjectCollection("talentmapentry")
                .stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        List<Long> dbTalentMapEntryId = dbReviewActivity.getDynamicObjectCollection("talentmapentry")
                .stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // removeAll mutates the stored-id list in place, so afterwards it holds only removed entry
        // ids. Example: stored {11, 12, 13} and edited {11, 13} leaves [12]. An empty result makes
        // both cleanup steps below return without writing anything.
        dbTalentMapEntryId.removeAll(curTalentMapEntryId);
        deleteDynamicColumnData(joinedReviewObjList, dbTalentMapEntryId);

        // 会话中的地图更新掉
        removeCalibrateSessionTalentMap(activityId, dbTalentMapEntryId);
    }

    /**
     * Drops map and pre-map rows whose key matches a removed talent-map entry id. The keys are
     * stored as strings, so each Long is compared via String.valueOf. The passed-in objects supply
     * only their ids; the rows are edited on a fresh query that loads just the entry fields.
     */
    private void deleteDynamicColumnData(List<DynamicObject> joinedReviewObjList, List<Long> dbTalentMapEntryId) {
        if (CollectionUtils.isEmpty(dbTalentMapEntryId)) {
            return;
        }
        List<Long> ids = joinedReviewObjList.stream().map(joinedReviewObj ->
                joinedReviewObj.getLong("id")).collect(Collectors.toList());
        QFilter idQFilter = new QFilter("id", "in", ids);
        DynamicObject[] reviewObjects = REVIEW_OBJECT_HELPER.query(
                "entryentity_mapbefore,entryentity_mapbefore.mapbeforekey,entryentity_map,entryentity_map.mapkey",
                new QFilter[]{idQFilter});
        Arrays.stream(reviewObjects).forEach(reviewObject -> {
            DynamicObjectCollection maps = reviewObject.getDynamicObjectCollection("entryentity_map");
            // A row is removed when its mapkey equals any removed id. With removed ids [12], a row
            // keyed "12" is dropped and a row keyed "11" stays. The inner loop stops at the first
            // match.
            maps.removeIf(map -> {
                boolean isContain = false;
                String id = map.getString("mapkey");
                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });
            // Same rule for the pre-mapping entries, matched on mapbeforekey instead of mapkey.
            DynamicObjectCollection beforeMaps = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
            beforeMaps.removeIf(beforeMap -> {
                boolean isContain = false;
                String id = beforeMap.getString("mapbeforekey");
                for (Long dbTalentMapEntry : dbTalentMapEntryId) {
                    if (HRStringUtils.equals(id, String.valueOf(dbTalentMapEntry))) {
                        isContain = true;
                        break;
                    }
                }
                return isContain;
            });
        });
        // Every re-queried object is saved, including those from which nothing was removed.
        REVIEW_OBJECT_HELPER.save(reviewObjects);
    }

    /**
     * When at least one talent map was removed, the sessions returned for this activity and those
     * entry ids get their talentmap reference cleared and are saved. With no removed maps the
     * method does nothing.
     */
    private void removeCalibrateSessionTalentMap(long activityId, List<Long> dbTalentMapEntryId) {
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        if (CollectionUtils.isNotEmpty(dbTalentMapEntryId)) {
            DynamicObject[] calibrateSessions = calibrateSessionService.listCalibrateSessionByActivityId(activityId, dbTalentMapEntryId);
            Arrays.stream(calibrateSessions).forEach(obj -> obj.set("talentmap", null));
            calibrateSessionService.save(calibrateSessions);
        }
    }

    /**
     * 盘点对象变化 - 按配置生成盘点对象
     * 根据人员适用范围配置重新生成盘点对象
     *
     * @param activityId 盘点活动id
     */
    public void refreshReviewObjectByActivityConfig(long activityId) {

        ReviewActivityService reviewActivityService = new ReviewActivityService();
        // Reloading the activity and regenerating its objects share one required transaction named
        // "generatorReviewObject". Deletes and saves made inside reviewObjectGenerate commit or
        // roll back together.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                this.reviewObjectGenerate(reviewActivity);
            } catch (Exception e) {
                // Marking rollback before rethrowing lets the handle discard partial deletes and
                // saves when the try-with-resources closes it. The exception is logged and
                // rethrown unchanged, so the caller still sees the failure.
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.refreshReviewObjectByActivityConfig error: ", e);
                throw e;
            }
        }
    }

    /**
     * 根据人员适用范围生成盘点对象以及删除盘点对象
     * 已加入的只标记是否符合范围，未加入的按范围删除
     *
     * @param dataEntity dataEntity
     */
    public void reviewObjectGenerate(DynamicObject dataEntity, String taskId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        // 人员适用范围
        String filterJson = dataEntity.getString("perscopefilter_tag");
        // A null filter means no person scope is configured. The branch below then creates
        // nothing, deletes every not-joined object, and flags every joined object as out of scope,
        // because the id list passed to the flagging step is empty.
        QFilter personScopeQFilter = this.getPersonScopeQFilter(filterJson);

        long activityId = dataEntity.getLong("id");
        if (personScopeQFilter == null) {
            // 不按人员适用范围生成
            // 未加入且删除，已加入不处理，各自标记是否在范围内
            reviewObjectService.deleteNotJoinedObj(activityId);
            // 标记已加入的盘点对象的信息
            DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
            this.joinedReviewObjMarkErrorInfo(activityId, Collections.emptyList(), Arrays.asList(joinedReviewObjs));
            return;
        }
        // 根据界面的行政组织范围去过滤
        List<Long> adminorgIds = getActivityAdminorgIds(dataEntity);
        // 按人员适用范围生成 - 人员适用范围过滤搜索项转换为查询条件实体搜索人才档案
        DynamicObject[] talentFilesObjs = listActivityTalentFilesByPersonScope(filterJson, adminorgIds,taskId);
        // The lookup returns null only when no scope filter exists, which was already ruled out
        // above. The null check still maps that case to an empty array, and so to an empty id
        // list.
        List<Long> talentFilesIds = Arrays.stream(talentFilesObjs != null ? talentFilesObjs : new DynamicObject[0])
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        log.info("reviewObjectGenerate scopeConfig talentFilesIds: {}, activityId: {}", talentFilesIds, activityId);
        // A configured scope that matches nobody is handled like having no scope: not-joined
        // objects are deleted and every joined object is flagged.
        if (CollectionUtils.isEmpty(talentFilesIds)) {
            // 未加入且删除，已加入不处理，各自标记是否在范围内
            reviewObjectService.deleteNotJoinedObj(activityId);
            // 标记已加入的盘点对象的信息
            DynamicObject[] joinedReviewObjs = reviewObjectService.listJoinedReviewObjectsByActivityId(activityId);
            this.joinedReviewObjMarkErrorInfo(activityId, talentFilesIds, Arrays.asList(joinedReviewObjs));
            return;
        }
        // For an activity not yet loaded from the database, every matching talent file gets a
        // fresh not-joined object, since no existing objects need comparing. Ids come from
        // generatorNotJoinedReviewObject, so they can be logged before the save.
        if (!dataEntity.getDataEntityState().getFromDatabase()) {
            // 生成未加入盘点的盘点对象，一次性
            List<DynamicObject> reviewObjects = this.generatorNotJoinedReviewObject(talentFilesObjs, activityId);
            if (CollectionUtils.isNotEmpty(reviewObjects)) {
                Object[] reviewObjectIds = reviewObjects.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(reviewObjects);
            }
        } else {
            // 更新逻辑
            // 1）已加入不删,未加入且不符合范围的删除
            // 2）盘点对象已经生成好了，只要检查对象与最新的人员适用范围是否还是符合的，不符合标记
            // 3）再看本次适用范围，有哪些人是已有盘点对象没有的，为其生成盘点对象
            DynamicObject[] activityCurObjects = reviewObjectService.getReviewObjectByActivityId(activityId);
            Map<Boolean, List<DynamicObject>> groupReviewObject =
                    Arrays.stream(activityCurObjects).collect(Collectors.partitioningBy(obj -> obj.getLong("reviewgroup.id") != 0L));
            List<DynamicObject> joinedReviewObjs = groupReviewObject.get(Boolean.TRUE);
            List<DynamicObject> notJoinedReviewObjs = groupReviewObject.get(Boolean.FALSE);

            // 判断已加入盘点的人结果是否符合
            this.joinedReviewObjMarkErrorInfo(activityId, talentFilesIds, joinedReviewObjs);

            // 删除不符合人员适用范围且未加入盘点的人
            this.unJoinedReviewObjDelete(activityId, talentFilesIds, notJoinedReviewObjs);

            // The full array from before the deletions is passed. Deleted objects were out of
            // scope, so their talent files are not in talentFilesObjs, and nothing is regenerated
            // for them.
            this.generatorNewReviewObjByPersonScope(activityId, talentFilesObjs, activityCurObjects);
        }
    }

    /**
     * Overload for callers without an async task: it forwards an empty taskId to the person-scope
     * lookup.
     */
    public void reviewObjectGenerate(DynamicObject dataEntity) {
        reviewObjectGenerate(dataEntity, "");
    }

    /**
     * 为人员适用范围内尚未生成盘点对象的人才档案生成未加入盘点的盘点对象
     *
     * @param activityId         盘点活动id
     * @param talentFilesObjs    符合人员适用范围的人才档案
     * @param activityCruObjects 活动现有的盘点对象
     */
    private void generatorNewReviewObjByPersonScope(long activityId, DynamicObject[] talentFilesObjs, DynamicObject[] activityCruObjects) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // 现有盘点对象的人才档案id
        List<Long> activityCruTalentFileIds = Arrays.stream(activityCruObjects).map(obj -> obj.getLong("talentfile.id")).collect(Collectors.toList());
        // 不在现有人才档案里面的，就是需要去生成的人才档案
        DynamicObject[] noGeneratorReviewObjsTalentFile =
                Arrays.stream(talentFilesObjs).filter(obj -> !activityCruTalentFileIds.contains(obj.getLong("id"))).toArray(DynamicObject[]::new);
        // Only talent files with no object in the activity get one. Example: scope {A, B, C} and
        // existing objects for {A, D} give new not-joined objects for B and C. The contains check
        // on a list costs about files × objects comparisons.
        if (ArrayUtils.isNotEmpty(noGeneratorReviewObjsTalentFile)) {
            List<DynamicObject> reviewObjectNew = generatorNotJoinedReviewObject(noGeneratorReviewObjsTalentFile, activityId);
            if (CollectionUtils.isNotEmpty(reviewObjectNew)) {
                Object[] reviewObjectIds = reviewObjectNew.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit New reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(reviewObjectNew);
            }
        }
    }

    private void unJoinedReviewObjDelete(long activityId, List<Long> talentFilesIds, List<DynamicObject> notJoinedReviewObjs) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // 未加入的盘点对象不符合条件，删除
        if (CollectionUtils.isNotEmpty(notJoinedReviewObjs)) {
            // Deletes not-joined objects whose talentfile.id is not in the scope ids. Example:
            // not-joined objects for {A, D} and scope {A, B, C} delete only D's object.
            List<DynamicObject> deleteObjs = notJoinedReviewObjs.stream()
                    .filter(obj -> !talentFilesIds.contains(obj.getLong("talentfile.id"))).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(deleteObjs)) {
                Object[] reviewObjectIds = deleteObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Del reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.delete(deleteObjs);
            }
        }
    }

    /**
     * 人员范围调整了，已加入盘点仍要检查是否符合新的范围，如果不符合标记他的信息
     *
     * @param activityId 盘点活动id
     */
    public void joinedReviewObjMarkErrorInfo(long activityId, List<Long> talentFilesIds, List<DynamicObject> joinedReviewObjs) {

        ReviewObjectService reviewObjectService = new ReviewObjectService();

        // Each joined object keeps at most one error row of type "objNotPersonScope". An object in
        // scope loses any such row; an object out of scope gains one only if it is missing. Only
        // objects whose entries changed are saved, so a second run with the same scope writes
        // nothing.
        if (CollectionUtils.isNotEmpty(joinedReviewObjs)) {
            List<DynamicObject> updateErrMsgObjs = Lists.newArrayList();
            joinedReviewObjs.forEach(joinedReviewObj -> {
                // 盘点对象关联人才档案，且人才档案id在返回符合人员范围的人才档案集合中，去除
                DynamicObjectCollection errorMsgEntry = joinedReviewObj.getDynamicObjectCollection("errormsgentry");
                if (talentFilesIds.contains(joinedReviewObj.getLong("talentfile.id"))) {
                    // removeIf returns true only when a row was actually removed, so objects that
                    // were already clean are not collected for saving.
                    boolean anyToRemove = errorMsgEntry.removeIf(errorMsg -> HRStringUtils.equals("objNotPersonScope", errorMsg.getString("errormsgtype")));
                    if (anyToRemove) {
                        updateErrMsgObjs.add(joinedReviewObj);
                    }
                } else {
                    // 不符合盘点适用范围 - 检查是否需要添加错误信息
                    boolean hasErrorInfo = errorMsgEntry.stream().anyMatch(errorMsg -> HRStringUtils.equals("objNotPersonScope", errorMsg.getString("errormsgtype")));
                    if (!hasErrorInfo) {
                        // 不符合盘点适用范围的错误信息设置到错误信息实体
                        DynamicObject msgEntry = new DynamicObject(errorMsgEntry.getDynamicObjectType());
                        msgEntry.set("errormsgtype", "objNotPersonScope");
                        msgEntry.set("errormsgcontent", ResManager.loadKDString("不再符合盘点人员适用范围", "ReviewActivityApplicationService_0", "tdc-oatr-business"));
                        errorMsgEntry.add(msgEntry);
                        updateErrMsgObjs.add(joinedReviewObj);
                    }
                }
            });

            if (CollectionUtils.isNotEmpty(updateErrMsgObjs)) {
                Object[] reviewObjectIds = updateErrMsgObjs.stream().map(obj -> obj.getLong("id")).toArray();
                log.info("reviewObjectGenerate edit Delete reviewObjectIds: {}, activityId: {}", reviewObjectIds, activityId);
                reviewObjectService.save(updateErrMsgObjs);
            }
        }
    }

    /**
     * 更新盘点小组,如果是新增，设置一个盘点小组
     *
     * @param dataEntity 盘点活动实体
     */
    public void initReviewGroup(DynamicObject dataEntity) {

        ReviewGroupService reviewGroupService = new ReviewGroupService();

        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        // Only an activity not loaded from the database gets a group, so saving an existing
        // activity never adds a second default group.
        if (!dataEntityState.getFromDatabase()) {
            reviewGroupService.initOneGroup(dataEntity.getPkValue());
        }
    }

    /**
     * 盘点活动保存时活动模板变化处理
     */
    public void activityTemplateChangeRun(DynamicObject activity, DynamicObject reviewTool,
                                          BiConsumer<DynamicObject, DynamicObject> initMethod, BiConsumer<DynamicObject, DynamicObject> updateMethod) {
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        // A new activity always runs initMethod with the review tool, whatever its properties
        // hold. updateMethod is never called for it.
        if (!fromDatabase) {
            // 新增，执行初始化
            initMethod.accept(activity, reviewTool);
        } else {
            // 取出变化的属性
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
            // For a stored activity, updateMethod runs once when either the template reference
            // (activitytemplate_id) or contentchangetime is among the business-changed properties.
            // Changes to any other property run nothing.
            boolean activityTemplateChangeFlag = false;
            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                if ("activitytemplate_id".equals(name) || "contentchangetime".equals(name)) {
                    activityTemplateChangeFlag = true;
                }
            }
            if (activityTemplateChangeFlag) {
                // 模板或内容变化，执行更新
                updateMethod.accept(activity, reviewTool);
            }
        }
    }

    /**
     * 修改盘点活动的方法
     *
     * @param activity     盘点活动
     * @param updateMethod 变化方法
     */
    public void activityUpdate(DynamicObject activity, Consumer<DynamicObject> updateMethod) {
        DataEntityState dataEntityState = activity.getDataEntityState();
        boolean fromDatabase = dataEntityState.getFromDatabase();
        // New activities are ignored entirely. The consumer sees only entities loaded from the
        // database, so it may look up the stored copy by id.
        if (fromDatabase) {
            updateMethod.accept(activity);
        }
    }

    private Map<DynamicObject, Integer> updateActivityNumOfRef(String changePropKey, DynamicObject dataEntity, Consumer<Map<DynamicObject, Integer>> updateNumMethod) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        // Holds the per-entity count deltas for one reference property. A new activity gets +1 for
        // its current reference. A stored activity gets -1 on the old and +1 on the new reference,
        // but only when changePropKey + "_id" changed. Example: plan P1 → P2 gives {P1: -1, P2:
        // 1}; an unchanged plan gives {}.
        Map<DynamicObject, Integer> updateActivityNumOfRef = Maps.newHashMapWithExpectedSize(4);
        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        if (!fromDatabase) {
            // 新增，设置 1 条
            DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
            if (pageActivityTemplate != null) {
                updateActivityNumOfRef.put(pageActivityTemplate, 1);
            }
        } else {
            // 取出变化的属性
            Object pkValue = dataEntity.getPkValue();
            Iterable<IDataEntityProperty> bizChangedProperties = dataEntity.getDataEntityState().getBizChangedProperties();

            for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                String name = bizChangedProperty.getName();
                // The changed-property name is the reference key with "_id" appended, e.g.
                // "reviewplan_id". Only then is the stored activity re-read to find the old
                // reference.
                if ((changePropKey + "_id").equals(name)) {
                    // db 减1
                    DynamicObject reviewActivity = reviewActivityService.getReviewActivity(pkValue);
                    DynamicObject dbActivityTemplate = reviewActivity.getDynamicObject(changePropKey);
                    // A null old or new reference simply contributes no entry. Clearing a
                    // reference from T gives {T: -1}, and setting one on an empty field gives only
                    // +1.
                    if (dbActivityTemplate != null) {
                        updateActivityNumOfRef.put(dbActivityTemplate, -1);
                    }
                    // 界面 加1
                    DynamicObject pageActivityTemplate = dataEntity.getDynamicObject(changePropKey);
                    if (pageActivityTemplate != null) {
                        updateActivityNumOfRef.put(pageActivityTemplate, 1);
                    }
                }
            }
        }
        // The consumer is called even with an empty map. The same map is then returned, so the
        // caller can store exactly what was applied.
        updateNumMethod.accept(updateActivityNumOfRef);
        return updateActivityNumOfRef;
    }

    /**
     * 获取人员适用范围的查询条件
     *
     * @param filterJson 人员适用范围过滤条件
     * @return 查询条件，未配置时为 null
     */
    public QFilter getPersonScopeQFilter(String filterJson) {
        // Builds a fresh FilterBuilder on every call from the serialized condition. Callers read a
        // null result as "no person scope configured".
        return getPersonScopeFilterBuilder(filterJson).getQFilter();
    }


    /**
     * 按人员适用范围搜索人才档案
     *
     * @param filterJson 搜索栏参数
     * @param orgIds     当前盘点活动的行政组织配置,为空不过滤
     * @return 人才档案动态数据
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds) {
        // 不传 taskId
        return listActivityTalentFilesByPersonScope(filterJson, orgIds, "");
    }

    /**
     * 按人员适用范围搜索人才档案
     *
     * @param filterJson 搜索栏参数
     * @param orgIds     当前盘点活动的行政组织配置,为空不过滤
     * @param taskId     异步任务id
     * @return 人才档案动态数据
     */
    private DynamicObject[] listActivityTalentFilesByPersonScope(String filterJson, List<Long> orgIds, String taskId) {
        // The filter JSON is deserialized and built twice: once for the combined QFilter and once
        // for the list of separate QFilters. Both are handed to getReviewPersons along with
        // taskId.
        QFilter personScopeQFilter = getPersonScopeQFilter(filterJson);
        if (personScopeQFilter == null) {
            // A null return, as opposed to an empty array, signals that no scope is configured.
            // reviewObjectGenerate and listTalentFilesIds both map it to an empty result.
            return null;
        }
        // 查询条件实体
        List<QFilter> personScopeQFilters = getPersonScopeQFilters(filterJson);
        ReviewPersonScopeConfigApplicationService serviceReviewPerson = new ReviewPersonScopeConfigApplicationService();
        DynamicObject[] reviewPersons = serviceReviewPerson.getReviewPersons(personScopeQFilters, personScopeQFilter, taskId);
        // The org restriction is applied in memory after the person query, using
        // affiliateadminorg.id. Example: orgs [10, 20] keeps only persons whose affiliated org is
        // 10 or 20. Subordinate orgs are already expanded into the list by getActivityAdminorgIds.
        if (HRCollUtil.isEmpty(orgIds)) {
            return reviewPersons;
        }
        return Arrays.stream(reviewPersons)
                .filter(reviewPerson -> {
                    // 人员档案行政组织
                    long adminorgId = reviewPerson.getLong("affiliateadminorg.id");
                    // 不在活动指定的行政组织内的人去除
                    return orgIds.contains(adminorgId);
                }).toArray(DynamicObject[]::new);
    }

    /**
     * 生成盘点对象(通用的)
     *
     * @param talentFiles 人才档案数组
     * @param activityId  盘点活动id
     * @return 未加入盘点的盘点对象
     */
    public List<DynamicObject> generatorNotJoinedReviewObject(DynamicObject[] talentFiles, Long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        List<Long> empIds = Arrays.stream(talentFiles).map(obj -> obj.getLong("employee.id")).collect(Collectors.toList());
        log.info("generatorNotJoinedReviewObject_personIds: {}", empIds);

        // 当前人员上级
        Map<Long, List<Map<String, Object>>> directSuperiorOfEmployee = IEmployeeService.getInstance().getDirectSuperior(empIds);

        // 人员id与用户id集合的映射
        Map<Long, Long> userEmpMap = IEmployeeService.getInstance().getEmpUserIdMapping(empIds, EmpUserMappingEnum.USER_BY_EMP);

        // 批量新增盘点对象
        List<DynamicObject> emptyReviewObjects = reviewObjectService.generatorEmptyObjs(talentFiles.length);

        // 生成对应个数的id
        long[] reviewObjIds = ORM.create().genLongIds("oatr_reviewobject", emptyReviewObjects.size());

        // Fills the empty objects by position: the i-th object takes the i-th talent file and the
        // i-th pre-generated id. This requires generatorEmptyObjs to return exactly
        // talentFiles.length objects, as requested. Nothing is saved here; callers either save the
        // list or join it first.
        int i = 0;
        for (DynamicObject emptyReviewObject : emptyReviewObjects) {
            DynamicObject talentFile = talentFiles[i];
            emptyReviewObject.set("id", reviewObjIds[i]);
            // status and reviewstatus both start as UN_IN and reviewgroup stays empty. An empty
            // reviewgroup is what the rest of this class treats as "not joined".
            emptyReviewObject.set("status", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("enable", "1");
            emptyReviewObject.set("name", talentFile.getString("employee.name"));
            emptyReviewObject.set("number", talentFile.getString("employee.empnumber"));
            emptyReviewObject.set("talentfile", talentFile.getLong("id"));
            emptyReviewObject.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewObject.set("reviewactivity", activityId);

            long empId = talentFile.getLong("employee.id");
            emptyReviewObject.set("employee", empId);
            // The employee reference and the employee_id field both receive the same raw id, which
            // initTargetPerfDimValues later reads back as a Long.
            emptyReviewObject.set("employee_id", empId);
            // The user comes from the employee-to-user mapping fetched in one batch above. An
            // employee with no mapped user gets null.
            emptyReviewObject.set("user", userEmpMap.get(empId));
            // 直接上级
            List<Map<String, Object>> directSuperior = directSuperiorOfEmployee.get(empId);
            // Only the first superior returned for the employee becomes superevalemp. Its
            // "employee.id" value is cast to Long, so the map must hold a Long there. With no
            // superiors the field stays unset.
            if (!CollectionUtils.isEmpty(directSuperior)) {
                List<Long> superiorIds = directSuperior.stream().map(obj -> (Long) obj.get("employee.id")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(superiorIds)) {
                    emptyReviewObject.set("superevalemp", superiorIds.get(0));
                }
            }
            // 任职经历
            DynamicObject empPosDy = talentFile.getDynamicObject("empposrel");
            // Company, admin org, position and job are copied from the talent file's empposrel
            // only when it is present; otherwise those fields stay unset.
            if (empPosDy != null) {
                emptyReviewObject.set("company", empPosDy.get("company"));
                emptyReviewObject.set("adminorg", empPosDy.get("adminorg"));
                emptyReviewObject.set("position", empPosDy.get("position"));
                emptyReviewObject.set("job", empPosDy.get("job"));
            }
            i++;
        }
        return emptyReviewObjects;
    }

    /**
     * 获取查询条件构造器
     *
     * @param filterJson 人员适用范围过滤条件
     * @return 已构建的过滤器构造器
     */
    private FilterBuilder getPersonScopeFilterBuilder(String filterJson) {
        // The JSON is deserialized into a FilterCondition and resolved against the
        // oatr_reviewpersonfilter entity metadata. buildFilter must run before getQFilter or
        // getQFilters is read from the builder.
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("oatr_reviewpersonfilter");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();
        return filterBuilder;
    }

    /**
     * 获取查询范围
     * 返回的就是 QFilter 类型
     *
     * @param filterJson 人员适用范围过滤条件
     * @return 查询条件列表
     */
    private List<QFilter> getPersonScopeQFilters(String filterJson) {
        // Rebuilds the builder from scratch and returns its list of individual QFilters, the form
        // getReviewPersons takes next to the combined filter.
        return getPersonScopeFilterBuilder(filterJson).getQFilters();
    }

    /**
     * 按人员适用范围查找盘点对象关联人才档案集合,用于配置调整, 按盘点对象的人才档案查询出人才档案实体
     *
     * @param activityId 盘点活动id
     * @return 人才档案实体
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();

        // 盘点活动适用范围过滤器
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String filterJson = reviewActivity.getString("perscopefilter_tag");
        // The left side of the pair says whether a person scope is configured. With no scope the
        // method returns (FALSE, null) and reads no review objects.
        QFilter personScopeQFilter = this.getPersonScopeQFilter(filterJson);
        if (personScopeQFilter == null) {
            return Pair.of(Boolean.FALSE, null);
        }
        // 盘点对象
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId);
        // 对象关联人才档案id
        List<Long> talentFileIds = Arrays.stream(reviewObjectData).map(reviewObj -> reviewObj.getLong("talentfile.id")).collect(Collectors.toList());
        // 按关联人才档案id查询人才档案
        DynamicObject[] talentFileDys = talentFileQueryService.listTalentFile(talentFileIds);
        // The talent files are looked up from the talentfile.id of the activity's existing review
        // objects; the scope filter itself is not evaluated here. Example: objects linked to files
        // 5 and 7 return those two files with TRUE.
        return Pair.of(Boolean.TRUE, talentFileDys);
    }

    public List<Long> listTalentFilesIds(String filterJson, List<Long> orgIds) {
        DynamicObject[] talentFiles = this.listActivityTalentFilesByPersonScope(filterJson, orgIds);
        // A null result (no scope configured) becomes an empty list, so callers always get a
        // non-null id list.
        if (talentFiles == null) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(talentFiles).
                map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取活动配置的行政组织id，包含勾选了包含下级的下级组织
     *
     * @param reviewActivity 盘点活动dy
     * @return 行政组织集合
     */
    public List<Long> getActivityAdminorgIds(DynamicObject reviewActivity) {
        AdminorgExternalService adminorgExternalService = new AdminorgExternalService();
        long rootOrgId = IBizOrgUnitService.getInstance().getRootOrgId();
        List<Long> orgIds = new ArrayList<>(10);
        // A null activity returns an empty list, which callers treat the same as "no org
        // restriction".
        if (reviewActivity == null) {
            return orgIds;
        }
        DynamicObjectCollection adminorgEntry = reviewActivity.getDynamicObjectCollection("adminorgentry");
        List<Long> includeSubOrgIds = new ArrayList<>(10);
        for (DynamicObject orgEntry : adminorgEntry) {
            long adminorgId = orgEntry.getLong("adminorgvid.id");
            boolean includeSub = orgEntry.getBoolean("includesub");
            // 配置了根组织，并且包含下级，人员对所有组织都生效，则此处返回一个空集合，人员不限制
            if (adminorgId != 0L && adminorgId == rootOrgId && includeSub) {
                return new ArrayList<>(0);
            }
            orgIds.add(adminorgId);
            // Every configured org is kept itself. Only rows marked includesub also have their
            // full subordinate tree fetched, in one batch call below.
            if (includeSub) {
                includeSubOrgIds.add(adminorgId);
            }
        }
        // 批量获取下级组织
        List<Map<String, Object>> allSubOrg = adminorgExternalService.batchGetAllSubOrg(includeSubOrgIds, new Date());
        List<Long> subOrgIds = allSubOrg.stream()
                .map(orgInfoMap -> Long.valueOf(orgInfoMap.get("orgId").toString()))
                .collect(Collectors.toList());
        orgIds.addAll(subOrgIds);
        return orgIds;
    }

    /**
     * 根据盘点活动修改人员适用范围字段判断是否配置人员适用范围筛选条件
     *
     * @param filterJson 人员适用范围字段
     * @return true - 已配置，false - 未配置
     */
    public boolean activityConfigPersonScope(String filterJson) {
        QFilter personScopeQFilter = this.getPersonScopeQFilter(filterJson);
        // Builds the full filter just to test for null, so an unparsable JSON string fails here
        // the same way it would during generation.
        return personScopeQFilter != null;
    }

    /**
     * 获取盘点活动模板
     *
     * @param activityTplId actvityTplId
     */
    public DynamicObject getReviewActivityTemplate(Object activityTplId) {
        ReviewActivityTemplateService reviewActivityTplService = new ReviewActivityTemplateService();
        // Delegates the lookup of the template by the given id to ReviewActivityTemplateService.
        return reviewActivityTplService.getReviewActivityTemplate(activityTplId);
    }

    /**
     * 盘点小组是否存在
     *
     * @param pkValue 盘点小组主键id
     * @return 布尔 true 存在，false 不存在
     */
    public boolean isExistsReviewGroup(Object pkValue) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        // Delegates the existence check for the group id to ReviewGroupService.
        return reviewGroupService.isExists(pkValue);
    }

    /**
     * 盘点对象生成逻辑
     *
     * @param diffAndIntersection 左：需新建盘点对象的人才档案id，右：已有未加入盘点对象的人才档案id
     * @param activityId          盘点活动id
     * @param reviewGroupId       盘点小组id
     */
    public void generatorReviewObject(Pair<List<Long>, List<Long>> diffAndIntersection, Long activityId, Long reviewGroupId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        // Creating new joined objects (left list) and joining existing not-joined objects (right
        // list) share one required transaction. A failure in either step rolls both back. Example:
        // ([5, 6], [7]) creates joined objects for files 5 and 6 and moves the existing object for
        // file 7 into the group.
        try (TXHandle txHandle = TX.required("generatorReviewObject")) {
            try {
                // 新建盘点对象并加入
                this.generatorJoinedReviewObjectByNew(diffAndIntersection.getLeft(), activityId, reviewGroupId);
                // 已有未加入的盘点对象加入小组
                DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
                // The activity status is read here for the second step, because
                // reviewObjectChangeJoined derives each object's reviewstatus from it.
                String activityStatus = reviewActivity.getString("activitystatus");
                this.generatorJoinedReviewObjectByNotJoined(diffAndIntersection.getRight(), activityId, reviewGroupId, activityStatus);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("ReviewActivityApplicationService.generatorReviewObject error: ", e);
                throw e;
            }
        }
    }

    /**
     * 生成对应人才档案的盘点对象（已加入）
     *
     * @param talentListIds 人才档案id集合
     * @param activityId    盘点活动id
     * @param groupId       盘点小组id
     */
    public void generatorJoinedReviewObjectByNew(List<Long> talentListIds, Long activityId, Long groupId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();

        // An empty id list returns before any query, so the right-hand step of
        // generatorReviewObject can run alone.
        if (CollectionUtils.isEmpty(talentListIds)) {
            return;
        }
        DynamicObject[] talentFiles = talentFileQueryService.listTalentFile(talentListIds);
        // New objects are built as not joined and then joined before their first save, so they are
        // stored once, already joined to the group.
        List<DynamicObject> notJoinedReviewObjects = this.generatorNotJoinedReviewObject(talentFiles, activityId);

        // 盘点对象与盘点小组关联
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        String activityStatus = reviewActivity.getString("activitystatus");
        this.reviewObjectChangeJoined(notJoinedReviewObjects, groupId, activityStatus, activityId);
    }

    /**
     * 已有未加入的盘点对象改为已加入
     *
     * @param notJoinedTalendFileIds 人才档案id集合
     * @param activityId             盘点活动id
     * @param groupId                盘点小组id
     * @param activityStatus         盘点活动状态
     */
    public void generatorJoinedReviewObjectByNotJoined(List<Long> notJoinedTalendFileIds,
                                                       Long activityId, Long groupId, String activityStatus) {

        ReviewObjectService reviewObjectService = new ReviewObjectService();

        if (CollectionUtils.isEmpty(notJoinedTalendFileIds)) {
            return;
        }
        // Looks up the activity's existing objects for the given talent file ids and joins them to
        // the group in a single save.
        DynamicObject[] notJoinedReviewObjects = reviewObjectService.listReviewObjectsByTalentFileIds(notJoinedTalendFileIds, activityId);
        List<DynamicObject> notJoinedReviewObjectList = Arrays.stream(notJoinedReviewObjects).collect(Collectors.toList());

        // 盘点对象与盘点小组关联
        this.reviewObjectChangeJoined(notJoinedReviewObjectList, groupId, activityStatus, activityId);
    }

    public void reviewObjectChangeJoined(List<DynamicObject> notJoinedReviewObjects, Long groupId, String activityStatus, Long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();

        // Setting reviewgroup is what makes an object joined. reviewstatus becomes WAIT_START when
        // the activity status is WAIT_START and GOING_UNCHECK for any other status.
        // superevalstatus is always reset to WAIT_START.
        for (DynamicObject reviewObject : notJoinedReviewObjects) {
            reviewObject.set("reviewgroup", groupId);
            if (ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus)) {
                reviewObject.set("reviewstatus", ObjectStatusEnum.WAIT_START.getCode());
            } else {
                reviewObject.set("reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
            }
            reviewObject.set("superevalstatus", SuperEvalStatusEnum.WAIT_START.getCode());
        }

        // 初始化人才主体的目标绩效业务系统维度值
        initTargetPerfDimValues(notJoinedReviewObjects, activityId);

        reviewObjectService.save(notJoinedReviewObjects);
        // The activity head count is recomputed only when at least one object was joined. An empty
        // list saves nothing and leaves the count untouched.
        if (HRCollUtil.isNotEmpty(notJoinedReviewObjects) && notJoinedReviewObjects.get(0) != null) {
            this.updateReviewPersonNumber(activityId);
        }
    }

    /**
     * 初始化人才主体的目标绩效业务系统维度值（绩效等级）
     * 目标绩效：数据获取 = "目标绩效"，绑定业务系统维度的模型变量绩效等级
     *
     * @param reviewObjects 盘点对象列表
     * @param activityId    盘点活动id
     */
    private void initTargetPerfDimValues(List<DynamicObject> reviewObjects, Long activityId) {
        // Fills the latest performance level text into each review object's rows for the
        // activity's target-performance dimensions. It only edits the objects in memory and never
        // saves; the caller saves them.
        if (HRCollUtil.isEmpty(reviewObjects) || activityId == null) {
            return;
        }

        // 查询盘点活动的评估方案，找出数据来源为目标绩效的维度
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // Only the dimension entry fields and each scheme's datasource are loaded, which is all
        // the dimension selection below reads.
        DynamicObject activity = activityHelper.queryOne(
                "id,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,"
                        + "dimesionentry.evaluationscheme.datasource",
                activityId);
        if (activity == null) {
            return;
        }

        DynamicObjectCollection dimEntry = activity.getDynamicObjectCollection("dimesionentry");
        if (dimEntry == null || dimEntry.isEmpty()) {
            return;
        }

        // 收集数据来源为目标绩效且绑定了业务系统维度的行
        Map<Long, Long> targetPerfDimIds = new HashMap<>(dimEntry.size());
        for (DynamicObject entry : dimEntry) {
            DynamicObject evalScheme = entry.getDynamicObject("evaluationscheme");
            if (evalScheme == null) {
                continue;
            }
            String dataSource = evalScheme.getString("datasource");
            if (!DataSourceEnum.TARGET_PERF.getValue().equals(dataSource)) {
                continue;
            }
            DynamicObject reviewDim = entry.getDynamicObject("reviewdimension");
            if (reviewDim == null) {
                continue;
            }
            long dimId = reviewDim.getLong("id");
            if (dimId == 0L) {
                continue;
            }
            // 维度id -> 评估方案id
            targetPerfDimIds.put(dimId, evalScheme.getLong("id"));
        }

        if (targetPerfDimIds.isEmpty()) {
            return;
        }

        // 查询员工绩效等级
        List<Long> empIds = reviewObjects.stream()
                .map(obj -> {
                    // The employee field may hold a raw Long, as set by
                    // generatorNotJoinedReviewObject, or a loaded reference, in which case
                    // employee.id is read. Zero ids are dropped and duplicates removed before the
                    // query.
                    Object empValue = obj.get("employee");
                    if (empValue instanceof Long) {
                        return (Long) empValue;
                    }
                    return obj.getLong("employee.id");
                })
                .filter(empIdValue -> empIdValue != 0L)
                .distinct()
                .collect(Collectors.toList());
        if (empIds.isEmpty()) {
            return;
        }

        // Performance results are restricted to these employees, period "Y", and primary, active,
        // non-deleted assignments.
        QFilter empFilter = new QFilter("employee", "in", empIds);
        QFilter periodFilter = new QFilter("period", "=", "Y");
        QFilter assPriQFilter = new QFilter("assignment.isprimary", "=", "1");
        QFilter assStatusQFilter = new QFilter("assignment.assignmentstatus", "=", "1");
        QFilter assDeleteQFilter = new QFilter("assignment.isdeleted", "=", "0");
        DynamicObject[] perfResults = new HRBaseServiceHelper("hrpi_perfresult").load(
                "employee,assessleveltext,year",
                new QFilter[]{empFilter, periodFilter, assPriQFilter, assStatusQFilter, assDeleteQFilter});

        if (perfResults == null || perfResults.length == 0) {
            return;
        }

        // 构建 empId -> 最新年度绩效等级文本 的映射
        Map<Long, List<DynamicObject>> groupByEmp = Arrays.stream(perfResults)
                .collect(Collectors.groupingBy(val -> val.getLong("employee.id")));
        Map<Long, String> empAssessLevelMap = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> empEntry : groupByEmp.entrySet()) {
            String assessLevel = empEntry.getValue().stream()
                    .max(Comparator.comparing(p -> p.getDate("year")))
                    .map(p -> p.getString("assessleveltext"))
                    .orElse(null);
            if (HRStringUtils.isNotEmpty(assessLevel)) {
                empAssessLevelMap.put(empEntry.getKey(), assessLevel);
            }
        }

        if (empAssessLevelMap.isEmpty()) {
            return;
        }

        // 写入盘点对象的维度值
        for (DynamicObject reviewObj : reviewObjects) {
            // The employee id is resolved the same way as above, so raw Long values and loaded
            // references both find their level.
            Object emp = reviewObj.get("employee");
            long empId;
            if (emp instanceof Long) {
                empId = (Long) emp;
            } else {
                empId = reviewObj.getLong("employee.id");
            }
            String assessLevel = empAssessLevelMap.get(empId);
            if (HRStringUtils.isEmpty(assessLevel)) {
                continue;
            }

            DynamicObjectCollection dimObjEntry = reviewObj.getDynamicObjectCollection("entryentity_dimension");
            // For every target-performance dimension, an existing row with that dimension.id has
            // dimensionvalue and dimorigvalue overwritten; otherwise a new row is appended. Every
            // such dimension therefore receives the same level text.
            for (Long dimId : targetPerfDimIds.keySet()) {
                boolean found = false;
                for (DynamicObject dimRow : dimObjEntry) {
                    long rowDimId = dimRow.getLong("dimension.id");
                    if (rowDimId == dimId) {
                        dimRow.set("dimensionvalue", assessLevel);
                        dimRow.set("dimorigvalue", assessLevel);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    DynamicObject newRow = dimObjEntry.addNew();
                    newRow.set("dimension", dimId);
                    newRow.set("dimensionvalue", assessLevel);
                    newRow.set("dimorigvalue", assessLevel);
                }
            }
        }

        // The log records the activity, the dimension ids that were filled and how many
        // performance results were read.
        log.info("initTargetPerfDimValues activityId={}, targetPerfDimIds={}, perfResults size={}",
                activityId, targetPerfDimIds.keySet(), perfResults.length);
    }

    /**
     * 生成业务数据
     *
     * @param userId     用户id
     * @param activityId 盘点活动id
     */
    public void generateBusinessData(long userId, long activityId) {
        // Generates business data for the given user in the activity by delegating to
        // ReviewBusinessDataListService.
        new ReviewBusinessDataListService().generateData(userId, activityId);
    }

    /**
     * 当前操作人在协同列表中时生成其业务数据
     *
     * @param activityId 盘点活动id
     */
    public void recordCollaborationBusinessData(long activityId) {
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] collaborations = new ReviewGroupService().getReviewGroupByActivityId(activityId);
        // Group rows are flattened per collaborator entry. If any row's collaborator equals the
        // current user, business data is generated once for that user.
        boolean isCollaborationCurUser = Arrays.stream(collaborations)
                .anyMatch(obj -> obj.getLong("entryentity.collaborator") == currUserId);
        if (isCollaborationCurUser) {
            this.generateBusinessData(currUserId, activityId);
        }
    }

    /**
     * 获取协同人与盘点对象的关系
     * 采用的是批量获取接口，将所有用户加载到函数内一起处理
     * 协同人是否可见盘点对象由数据权限判断
     *
     * @param reviewObjs              当前活动的盘点对象
     * @param reviewGroups            当前活动的盘点小组
     * @param groupReviewObjectIdsMap 小组 - 对象列表映射
     * @return 小组id - 协同id - 对象id列表
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList(DynamicObject[] reviewObjs,
                                                                   DynamicObject[] reviewGroups,
                                                                   Map<Long, List<Long>> groupReviewObjectIdsMap) {
        HRCSDataPermissionService permissionService = new HRCSDataPermissionService();

        // 收集所有人员信息
        Set<Long> collaboratorIds = Arrays.stream(reviewGroups)
                .map(obj -> obj.getLong("entryentity.collaborator"))
                .filter(id -> id != 0)
                .collect(Collectors.toSet());
        //  收集盘点小组协同人
        Map<Long, List<Long>> groupCollaboratorMap = Arrays.stream(reviewGroups)
                .collect(Collectors.groupingBy(obj -> obj.getLong("id"),
                        Collectors.mapping(obj -> obj.getLong("entryentity.collaborator"), Collectors.toList())));

        // 盘点对象id集合
        List<Long> reviewObjIds = Arrays.stream(reviewObjs)
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());

        // 可获取数据权限人员对应盘点对象范围
        Map<Long, Map<Long, Boolean>> collaboratorPermissionDataMap = permissionService.listUserPermissionData(collaboratorIds, reviewObjIds);

        // 小组id - 人员id - 对象列表
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = Maps.newHashMap();
        // A collaborator is given an object of its group only when the permission map holds TRUE
        // for it; a missing or FALSE value gives nothing. Example: group 1 with objects [100, 101]
        // and collaborator 7 holding {100: true, 101: false} yields {1: {7: [100]}}. Every group
        // gets an inner map, even if it stays empty.
        groupCollaboratorMap.forEach((groupId, collaboratorIdList) -> collaboratorIdList.forEach(collaboratorId -> {
            Map<Long, List<Long>> groupCollaborator = colReviewObjectList.get(groupId);
            // MapUtils.isEmpty also treats an existing empty inner map as missing, so it may be
            // replaced by a new empty map. This does not change the result.
            if (MapUtils.isEmpty(groupCollaborator)) {
                groupCollaborator = Maps.newHashMapWithExpectedSize(16);
                colReviewObjectList.put(groupId, groupCollaborator);
            }
            List<Long> groupReviewObjIds = groupReviewObjectIdsMap.get(groupId);
            Map<Long, Boolean> collaboratorDataPermission = collaboratorPermissionDataMap.get(collaboratorId);
            if (CollectionUtils.isNotEmpty(groupReviewObjIds)) {
                for (Long reviewObjId : groupReviewObjIds) {
                    if (MapUtils.isNotEmpty(collaboratorDataPermission)) {
                        Boolean hasPerm = collaboratorDataPermission.get(reviewObjId);
                        if (hasPerm != null && hasPerm) {
                            List<Long> hasPermReviewObjIds = groupCollaborator.get(collaboratorId);
                            if (CollectionUtils.isEmpty(hasPermReviewObjIds)) {
                                hasPermReviewObjIds = Lists.newArrayList();
                                groupCollaborator.put(collaboratorId, hasPermReviewObjIds);
                            }
                            hasPermReviewObjIds.add(reviewObjId);
                        }
                    }
                }
            }
        }));
        return colReviewObjectList;
    }

    public Map<Long, List<Long>> getGroupReviewObjMap(long activityId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        // Groups the activity's joined objects by their group id, returning group id → object ids.
        return Arrays.stream(reviewObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    public Map<Long, List<Long>> getGroupReviewObjMap(DynamicObject[] reviewObjs) {
        // Same grouping for a given array. Objects without a group gather under key 0, which
        // matches no real group when passed on to getColReviewObjectList.
        return Arrays.stream(reviewObjs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewgroup.id"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * 盘点活动的协同人数据处理
     *
     * @param reviewObjs   当前活动的盘点对象
     * @param reviewGroups 当前活动的盘点小组
     * @return 协同动态数据
     */
    public List<CollaboratorObject> getCollaboratorObjects(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups) {
        // 小组id - 对象列表
        Map<Long, List<Long>> groupReviewObjMap = this.getGroupReviewObjMap(reviewObjs);

        // 小组id - 协同id - 对象id列表
        Map<Long, Map<Long, List<Long>>> colReviewObjectListByActivity = this.getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        // 盘点对象id - 编号
        Map<Long, String> objNumberMap = Arrays.stream(reviewObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("number"), (k1, k2) -> k1));
        // 协同人id - 编号
        Map<Long, String> collNumberMap = Arrays.stream(reviewGroups)
                .collect(Collectors.toMap(obj -> obj.getLong("entryentity.collaborator"),
                        obj -> Optional.ofNullable(obj.getString("collaborator.number")).orElse(""), (k1, k2) -> k1));
        // Flattens group → collaborator → objects into one CollaboratorObject per pair, with both
        // numbers looked up. Duplicate ids keep the first value. The collaborator number defaults
        // to "" because Collectors.toMap rejects null values.
        List<CollaboratorObject> collaboratorObjects = Lists.newArrayList();
        for (Map<Long, List<Long>> colObjMap : colReviewObjectListByActivity.values()) {
            colObjMap.forEach((colId, objIds) -> {
                for (Long objId : objIds) {
                    collaboratorObjects.add(new CollaboratorObject(colId, collNumberMap.get(colId), objId, objNumberMap.get(objId)));
                }
            });
        }
        return collaboratorObjects;
    }

    /**
     * 更新盘点对象校准结果
     *
     * @param reviewObjIds        盘点对象 ids
     * @param calibrateResultData 人员对应盘点结果
     * @param mapIdKey            设置更新的键值对id
     * @param sessionId           会话id
     */
    public void updateCalibrateResult(List<Long> reviewObjIds,
                                      Map<Long, String> calibrateResultData, String mapIdKey, long sessionId) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // Delegates to ReviewObjectService, passing the object ids, per-person results, target map
        // key and session id through unchanged.
        reviewObjectService.updateCalibrateResult(reviewObjIds, calibrateResultData, mapIdKey, sessionId);
    }

    /**
     * 删除未加入盘点的盘点对象
     *
     * @param activityId 盘点活动id
     */
    public void deleteNotJoinedObj(long activityId) {

        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // Delegates deletion of the activity's not-joined objects to ReviewObjectService.
        reviewObjectService.deleteNotJoinedObj(activityId);
    }

    /**
     * 异步分批同步已结束盘点对象的盘点结果数据
     *
     * @param activityIds 盘点活动id列表
     */
    public void syncReviewResult(List<Long> activityIds) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        int BATCH_MAXIMUM = 20;
        // The work is submitted once to a thread pool, so this method returns before any data is
        // synced. Batches hold 20 activities: 45 ids give [0,20), [20,40), [40,45). 40 ids give a
        // third, empty batch [40,40), which the non-empty check skips.
        ThreadPools.executeOnce("ReviewActivityApplicationService.syncReviewResult", () -> {
            int size = activityIds.size();
            int batchNum = size / BATCH_MAXIMUM + 1;
            for (int i = 0; i < batchNum; i++) {
                int toIndex = Math.min(i * BATCH_MAXIMUM + BATCH_MAXIMUM, size);
                List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, toIndex);

                if (HRCollUtil.isNotEmpty(subActivityIds)) {
                    DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
                    DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);
                    // Session ids are gathered from every map row of every loaded object, before
                    // the ended-status filter applies. Only the sessions referenced by rows are
                    // queried.
                    List<Long> sessionIds = Arrays.stream(reviewObjectData)
                            .flatMap(reviewObject -> reviewObject.getDynamicObjectCollection("entryentity_map").stream())
                            .map(entry -> entry.getLong("calibratesession.id"))
                            .distinct()
                            .collect(Collectors.toList());
                    DynamicObject[] calibrateSession = calSessionQueryService.listCalibrateSession(sessionIds);
                    List<Map<String, Object>> talentReviewData = buildTalentReviewResultData(reviewActivityData, reviewObjectData, calibrateSession);
                    // Each batch is built and sent to the review-result service separately, so
                    // earlier batches are already synced if a later batch fails.
                    syncToTDCSReviewResult(talentReviewData);
                }
            }
        });
    }

    private void syncToTDCSReviewResult(List<Map<String, Object>> talentReviewData) {
        ReviewResultApplicationService reviewResultApplicationService = new ReviewResultApplicationService();
        reviewResultApplicationService.generateReviewResultData(talentReviewData);
    }

    private List<Map<String, Object>> buildTalentReviewResultData(DynamicObjectCollection reviewActivityData,
                                                                  DynamicObject[] reviewObjectData, DynamicObject[] calibrateSessionData) {
        List<Map<String, Object>> talentReviewData = Lists.newArrayListWithExpectedSize(reviewObjectData.length);
        Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream().collect(
                Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"), reviewActivity -> reviewActivity, (v1, v2) -> v1));

        Map<Long, DynamicObject> calibrateSessionDataMap = Arrays.stream(calibrateSessionData).collect(
                Collectors.toMap(calibrateSession -> calibrateSession.getLong("id"), calibrateSession -> calibrateSession, (v1, v2) -> v1));
        // Only objects in END status produce records, one record per talent-map entry of their
        // activity at most. Objects with neither map rows nor pre-map rows are skipped.
        for (DynamicObject reviewObject : reviewObjectData) {
            String reviewStatus = reviewObject.getString("reviewstatus");
            if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())) {
                Long activityId = reviewObject.getLong("reviewactivity.id");
                DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");

                DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");

                if (CollectionUtils.isEmpty(mapEntryEntity)
                        && CollectionUtils.isEmpty(mapBeforeEntryEntity)) {
                    continue;
                }

                // Rows with an empty value are dropped before keying by map key, and duplicate
                // keys keep the first row. An entry with a blank current value can therefore fall
                // back to its pre-mapping value.
                Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream().filter(entry ->
                        HRStringUtils.isNotEmpty(entry.getString("mapvalue"))).collect(
                        Collectors.toMap(entry -> entry.getString("mapkey"), entry -> entry, (v1, v2) -> v1));

                Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream()
                        .filter(entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue"))).collect(
                                Collectors.toMap(entry -> entry.getString("mapbeforekey"), entry -> entry, (v1, v2) -> v1));
                for (DynamicObject talentEntry : talentMapEntry) {
                    // The talent-map entry primary key, as a string, is the join key. For entry
                    // 12, a current row keyed "12" gives a session-based record; otherwise a
                    // pre-map row keyed "12" gives a pre-mapping record; with neither, no record
                    // is added.
                    String mapKey = talentEntry.getPkValue().toString();
                    DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                    if (mapEntryData != null) {
                        Map<String, Object> reviewResultMap = buildReviewResultMapByMapEntry(reviewObject,
                                reviewActivityDataMap, calibrateSessionDataMap, mapEntryData, talentEntry);
                        talentReviewData.add(reviewResultMap);
                    } else {
                        DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                        if (mapBeforeEntryData != null) {
                            Map<String, Object> reviewResultMap = buildReviewResultByMapBeforeEntry(reviewObject,
                                    reviewActivityDataMap, talentEntry, mapBeforeEntryData);
                            talentReviewData.add(reviewResultMap);
                        }
                    }
                }
            }
        }
        return talentReviewData;
    }

    private Map<String, Object> buildReviewResultMapByMapEntry(DynamicObject reviewObject,
                                                               Map<Long, DynamicObject> reviewActivityDataMap,
                                                               Map<Long, DynamicObject> calibrateSessionDataMap,
                                                               DynamicObject mapEntryData,
                                                               DynamicObject talentEntry) {
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long employeeId = reviewObject.getLong("employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");
        Long activityId = reviewObject.getLong("reviewactivity.id");
        Long adminOrgId = reviewObject.getLong("adminorg.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");
        // The axis dimension names and grid config come from the calibration session named in the
        // map row, and the session id is included in the record.
        long sessionId = mapEntryData.getLong("calibratesession.id");
        DynamicObject calibrateSession = calibrateSessionDataMap.get(sessionId);
        ILocaleString xDimName = calibrateSession.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = calibrateSession.getLocaleString("yaxisdim.name");
        String talentMapConfig = calibrateSession.getString("talentmapconfig_tag");
        String mapKey = mapEntryData.getString("mapkey");
        String mapValue = mapEntryData.getString("mapvalue");
        // 格式为 "编号-宫位" 时拆分
        if (mapValue.contains("-")
                && !mapValue.startsWith("-")
                && !mapValue.endsWith("-")) {
            // The value is split at the first "-" only when it neither starts nor ends with "-".
            // "P01-3" gives positionnumber "P01" and reviewposition "3"; "A-B-C" gives "A" and
            // "B-C"; "3" or "-3" is stored whole as reviewposition.
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber", positionNumber);
            reviewResultMap.put("reviewposition", reviewPosition);
        } else {
            reviewResultMap.put("reviewposition", mapValue);
        }
        String isDefaultMap = talentEntry.getString("isdefaultmap");
        reviewResultMap.put("employee", employeeId);
        reviewResultMap.put("talentfile", talentFileId);
        reviewResultMap.put("activityid", activityId);
        reviewResultMap.put("sessionid", sessionId);
        reviewResultMap.put("activitynumber", activityNumber);
        reviewResultMap.put("activityname", activityName);
        reviewResultMap.put("reviewtypename", reviewTypeName);
        reviewResultMap.put("actfinishdate", actFinishDate);
        reviewResultMap.put("xdimname", xDimName);
        reviewResultMap.put("ydimname", yDimName);
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        reviewResultMap.put("mapkey", mapKey);
        reviewResultMap.put("isdefaultmap", isDefaultMap);
        reviewResultMap.put("adminorg", adminOrgId);
        return reviewResultMap;
    }

    private Map<String, Object> buildReviewResultByMapBeforeEntry(DynamicObject reviewObject,
                                                                  Map<Long, DynamicObject> reviewActivityDataMap,
                                                                  DynamicObject talentEntry,
                                                                  DynamicObject mapBeforeEntryData) {
        Map<String, Object> reviewResultMap = Maps.newHashMapWithExpectedSize(16);
        Long employeeId = reviewObject.getLong("employee.id");
        Long talentFileId = reviewObject.getLong("talentfile.id");
        Long activityId = reviewObject.getLong("reviewactivity.id");
        Long adminOrgId = reviewObject.getLong("adminorg.id");
        DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
        Date actFinishDate = reviewActivity.getDate("finishtime");
        String activityNumber = reviewActivity.getString("number");
        ILocaleString activityName = reviewActivity.getLocaleString("name");
        ILocaleString reviewTypeName = reviewActivity.getLocaleString("reviewtype.name");
        // Without a session, the axis names and grid config come from the activity's talent-map
        // entry, and the record has no sessionid key.
        ILocaleString xDimName = talentEntry.getLocaleString("xaxisdim.name");
        ILocaleString yDimName = talentEntry.getLocaleString("yaxisdim.name");
        String talentMapConfig = talentEntry.getString("talentmapconfig_tag");
        String isDefaultMap = talentEntry.getString("isdefaultmap");
        String mapKey = mapBeforeEntryData.getString("mapbeforekey");
        String mapValue = mapBeforeEntryData.getString("mapbeforevalue");
        // 格式为 "编号-宫位" 时拆分
        if (mapValue.contains("-")
                && !mapValue.startsWith("-")
                && !mapValue.endsWith("-")) {
            String positionNumber = mapValue.substring(0, mapValue.indexOf("-"));
            String reviewPosition = mapValue.substring(mapValue.indexOf("-") + 1);
            reviewResultMap.put("positionnumber", positionNumber);
            reviewResultMap.put("reviewposition", reviewPosition);
        } else {
            reviewResultMap.put("reviewposition", mapValue);
        }
        reviewResultMap.put("employee", employeeId);
        reviewResultMap.put("talentfile", talentFileId);
        reviewResultMap.put("activityid", activityId);
        reviewResultMap.put("activitynumber", activityNumber);
        reviewResultMap.put("activityname", activityName);
        reviewResultMap.put("reviewtypename", reviewTypeName);
        reviewResultMap.put("actfinishdate", actFinishDate);
        reviewResultMap.put("xdimname", xDimName);
        reviewResultMap.put("ydimname", yDimName);
        reviewResultMap.put("gridmap_tag", talentMapConfig);
        reviewResultMap.put("mapkey", mapKey);
        reviewResultMap.put("isdefaultmap", isDefaultMap);
        reviewResultMap.put("adminorg", adminOrgId);
        return reviewResultMap;
    }

    /**
     * 同步推荐人才信息数据到人才池
     *
     * @param recommendData 推荐人才数据
     * @return 接口返回结果
     */
    public Map<String, Object> syncRecommendTalent(Map<String, Object> recommendData) {
        // Params are normalized first, outside the try, so malformed input fails before the remote
        // call. The remote call targets "tdc"/"talp" ITALPService.saveTalentRecommend. Any
        // exception from it is logged with the params and rethrown as a KDBizException with a
        // localized message, and its result is cast to a map without checks.
        Map<String, Object> dataMap = formatDataParams(recommendData);
        try {
            return (Map<String, Object>) HRMServiceHelper.invokeBizService("tdc", "talp",
                    "ITALPService", "saveTalentRecommend", new Object[]{dataMap});
        } catch (Exception e) {
            log.error("ReviewActivityApplicationService.syncRecommendTalent: saveTalentRecommend param is {}", dataMap, e);
            throw new KDBizException(ResManager.loadKDString("同步人才池接口异常，请联系管理员。", "ReviewActivityApplicationService_7", "tdc-oatr-business"));
        }
    }

    private Map<String, Object> formatDataParams(Map<String, Object> recommendData) {
        // Copies only the known keys. Each id is parsed through toString, so Long, Integer or
        // numeric strings all work. A missing key throws NullPointerException, and a non-numeric
        // value throws NumberFormatException. recommendreason is passed through as is.
        Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(recommendData.size());
        dataMap.put("org", Long.valueOf(recommendData.get("org").toString()));
        dataMap.put("recommendsource", Long.valueOf(recommendData.get("recommendsource").toString()));
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) recommendData.get("data");
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(dataList.size());
        for (Map<String, Object> listItem : dataList) {
            Map<String, Object> dataItem = Maps.newHashMapWithExpectedSize(listItem.size());
            dataItem.put("employee", Long.valueOf(listItem.get("employee").toString()));
            dataItem.put("recommendintopool", Long.valueOf(listItem.get("recommendintopool").toString()));
            dataItem.put("recommendemp", Long.valueOf(listItem.get("recommendemp").toString()));
            dataItem.put("recommendreason", listItem.get("recommendreason"));
            data.add(dataItem);
        }
        dataMap.put("data", data);
        return dataMap;
    }

    /**
     * 更新盘点活动参与人数
     *
     * @param activityId 盘点活动id
     */
    public void updateReviewPersonNumber(long activityId) {
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // The count covers joined objects only, so not-joined objects generated from the person
        // scope never change the activity's head count.
        int personNumber = reviewObjectService.countJoinedReviewObjects(activityId);
        reviewActivityService.updateReviewActivityPersonNum(activityId, personNumber);
    }

    /**
     * 把映射宫位的盘点结果更新到盘点对象的结果分录
     *
     * @param activityIds 盘点活动id列表
     */
    public void updateReviewObjReviewResult(List<Long> activityIds) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // Runs synchronously in batches of 1000 activities, using the same slicing as
        // syncReviewResult. Example: 2500 ids give [0,1000), [1000,2000), [2000,2500).
        int BATCH_MAXIMUM = 1000;
        int size = activityIds.size();
        int batchNum = size / BATCH_MAXIMUM + 1;
        for (int i = 0; i < batchNum; i++) {
            int toIndex = Math.min(size, i * BATCH_MAXIMUM + BATCH_MAXIMUM);
            List<Long> subActivityIds = activityIds.subList(i * BATCH_MAXIMUM, toIndex);
            DynamicObjectCollection reviewActivityData = activityQueryService.listReviewActivity(subActivityIds);
            DynamicObject[] reviewObjectData = reviewObjectQueryService.listReviewObjectData(subActivityIds);

            Map<Long, DynamicObject> reviewActivityDataMap = reviewActivityData.stream().collect(
                    Collectors.toMap(reviewActivity -> reviewActivity.getLong("id"), reviewActivity -> reviewActivity, (v1, v2) -> v1));
            List<DynamicObject> updateObjData = new ArrayList<>(reviewObjectData.length);
            for (DynamicObject reviewObject : reviewObjectData) {
                String reviewStatus = reviewObject.getString("reviewstatus");
                if (HRStringUtils.equals(reviewStatus, ObjectStatusEnum.END.getCode())) {
                    Long activityId = reviewObject.getLong("reviewactivity.id");
                    DynamicObject reviewActivity = reviewActivityDataMap.get(activityId);
                    DynamicObjectCollection talentMapEntry = reviewActivity.getDynamicObjectCollection("talentmapentry");

                    DynamicObjectCollection mapEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_map");
                    DynamicObjectCollection mapBeforeEntryEntity = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");

                    // Only ended objects with at least one map or pre-map row are changed. Every
                    // changed object is saved, even when none of its entries found a value.
                    if (CollectionUtils.isEmpty(mapEntryEntity)
                            && CollectionUtils.isEmpty(mapBeforeEntryEntity)) {
                        continue;
                    }

                    Map<String, DynamicObject> mapKeyEntryMap = mapEntryEntity.stream().filter(entry ->
                            HRStringUtils.isNotEmpty(entry.getString("mapvalue"))).collect(
                            Collectors.toMap(entry -> entry.getString("mapkey"), entry -> entry, (v1, v2) -> v1));

                    Map<String, DynamicObject> mapBeforeKeyEntryMap = mapBeforeEntryEntity.stream().filter(
                            entry -> HRStringUtils.isNotEmpty(entry.getString("mapbeforevalue"))).collect(
                            Collectors.toMap(entry -> entry.getString("mapbeforekey"), entry -> entry, (v1, v2) -> v1));


                    DynamicObjectCollection mapResultEntry = reviewObject.getDynamicObjectCollection("entryentity_mapres");
                    for (DynamicObject talentEntry : talentMapEntry) {
                        // A result row is appended for every talent-map entry, even when neither
                        // source has a value; such a row carries only mapkeyres. Existing
                        // entryentity_mapres rows are not cleared here.
                        DynamicObject resultObj = mapResultEntry.addNew();
                        String mapKey = talentEntry.getPkValue().toString();
                        resultObj.set("mapkeyres", mapKey);
                        DynamicObject mapEntryData = mapKeyEntryMap.get(mapKey);
                        if (mapEntryData != null) {
                            resultObj.set("mapvalueres", mapEntryData.get("mapvalue"));
                            // The current map value wins, and only it carries the calibration
                            // session. A pre-mapping fallback sets mapvalueres alone.
                            resultObj.set("calibratesessionres", mapEntryData.get("calibratesession"));
                        } else {
                            DynamicObject mapBeforeEntryData = mapBeforeKeyEntryMap.get(mapKey);
                            if (mapBeforeEntryData != null) {
                                resultObj.set("mapvalueres", mapBeforeEntryData.get("mapbeforevalue"));
                            }
                        }
                    }
                    updateObjData.add(reviewObject);
                }
            }
            // Each batch is saved on its own, so batches already processed stay saved if a later
            // batch fails.
            reviewObjectService.save(updateObjData);
        }
    }

    public void sendMsgNotifyCollaborator(DynamicObject[] reviewGroupObjs) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        // An empty or null array returns before any lookup. Otherwise a map of group id →
        // (collaborator.id → colstatus) is built; duplicate ids keep the first entry.
        if (HRArrayUtils.isEmpty(reviewGroupObjs)) {
            return;
        }
        List<Long> reviewGroupIds = Arrays.stream(reviewGroupObjs).map(reviewGroupObj ->
                reviewGroupObj.getLong("id")).collect(Collectors.toList());
        Map<Long, Map<Long, String>> collaborateMap = Arrays.stream(reviewGroupObjs).collect(
                Collectors.toMap(reviewGroupObj -> reviewGroupObj.getLong("id"),
                        reviewGroupObj -> reviewGroupObj.getDynamicObjectCollection("entryentity").stream().collect(
                                Collectors.toMap(entry -> entry.getLong("collaborator.id"),
                                        entry -> entry.getString("colstatus"), (v1, v2) -> v1)), (v1, v2) -> v1));
        reviewCollaboratorService.sendMsgNotifyCollaborator(collaborateMap, reviewGroupIds);
    }

    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs, DynamicObject[] oldReviewGroupObjs) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();

        // Nothing is sent unless both the new and the old group arrays are non-empty. The
        // comparison of the two is left to ReviewCollaboratorServiceImpl.
        if (HRArrayUtils.isEmpty(newReviewGroupObjs) || HRArrayUtils.isEmpty(oldReviewGroupObjs)) {
            return;
        }
        reviewCollaboratorService.sendMsgNotifyCollaborator(newReviewGroupObjs, oldReviewGroupObjs);
    }

    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap, List<Long> reviewGroupIds) {
        ReviewCollaboratorService reviewCollaboratorService = new ReviewCollaboratorServiceImpl();
        // Passes an already built group → collaborator status map straight to the collaborator
        // service.
        reviewCollaboratorService.sendMsgNotifyCollaborator(groupCollaStatusMap, reviewGroupIds);
    }

    /**
     * 从盘点对象同步继任者梯队数据
     *
     * @param activityId   盘点活动id
     * @param echelonInfos 梯队信息列表
     * @return 梯队同步接口返回map
     */
    public Map<String, Object> syncEchelonFromReviewObj(Long activityId, List<Map<String, Object>> echelonInfos) {
        // activityId is only checked here and is not used for any lookup below. Invalid input is
        // logged and answered with an empty map, without calling the echelon service.
        if (activityId == null || CollectionUtils.isEmpty(echelonInfos)) {
            log.warn("ReviewActivityApplicationService.syncEchelonFromReviewObj param is invalid: activityId={}, echelonInfos={}",
                    activityId, echelonInfos);
            return new HashMap<>(0);
        }

        // 1. 从echelonInfos中提取所有reviewObjectId
        List<Long> reviewObjIds = echelonInfos.stream()
                .map(m -> (Long) m.get("reviewObjectId"))
                .filter(id -> id != null && id != 0L)
                .distinct()
                .collect(Collectors.toList());

        // 2. 查询盘点对象的基础信息
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // Object ids are read from "reviewObjectId" and must be Long values, or the cast fails.
        // Null and zero ids were dropped before this query.
        DynamicObject[] reviewObjects = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(reviewObjects)
                .collect(Collectors.toMap(
                        ro -> ro.getLong("id"),
                        ro -> ro,
                        (v1, v2) -> v1));

        // 3. 批量查询人才档案的组织信息（org、adminorg）
        List<Long> talentFileIds = Stream.concat(
                        Arrays.stream(reviewObjects).map(ro -> ro.getLong("talentfile.id")),
                        echelonInfos.stream().map(m -> (Long) m.get("talentFileId")))
                .filter(id -> id != null && id != 0L)
                .distinct()
                .collect(Collectors.toList());

        // Talent file ids come from the found review objects and from the input "talentFileId"
        // values, so entries whose object was not found still get org info.
        Map<Long, Map<String, Object>> talentFileOrgMap = talentFileIds.isEmpty()
                ? Collections.emptyMap()
                : ReviewEmployeeQueryService.queryTalentFileOrgInfo(talentFileIds);

        // 4. 组装同步数据
        List<Map<String, Object>> echelonDataList = Lists.newArrayListWithCapacity(echelonInfos.size());
        for (Map<String, Object> echelonInfo : echelonInfos) {
            Long employeeId = (Long) echelonInfo.get("employeeId");
            Long reviewObjId = (Long) echelonInfo.get("reviewObjectId");

            // 优先从盘点对象取人才档案、工号、姓名，取不到时使用梯队信息中的数据
            DynamicObject reviewObject = reviewObjMap.get(reviewObjId);
            long talentFileId;
            String empNumber;
            String empName;
            // Data from the review object takes priority. Without it, talentfile falls back to the
            // input "talentFileId" (0 when absent), number is null, and name comes from
            // "reviewobjName".
            if (reviewObject != null) {
                talentFileId = reviewObject.getLong("talentfile.id");
                empNumber = reviewObject.getString("employee.empnumber");
                empName = reviewObject.getString("employee.name");
            } else {
                talentFileId = echelonInfo.get("talentFileId") != null
                        ? (Long) echelonInfo.get("talentFileId") : 0L;
                empNumber = null;
                empName = (String) echelonInfo.get("reviewobjName");
            }
            // A talent file with no org info maps to an empty map, so org and adminorg are put as
            // null rather than skipped.
            Map<String, Object> orgInfo = talentFileOrgMap.getOrDefault(talentFileId, Collections.emptyMap());

            Map<String, Object> echelonItem = Maps.newHashMapWithExpectedSize(10);
            echelonItem.put("employee", employeeId);
            echelonItem.put("number", empNumber);
            echelonItem.put("name", empName);
            echelonItem.put("talentfile", talentFileId);
            echelonItem.put("org", orgInfo.get("org"));
            echelonItem.put("adminorg", orgInfo.get("adminorg"));
            // target, ready, referrer and recsource copy the input "*Id" values as is, and
            // recommandop copies the same key name.
            echelonItem.put("target", echelonInfo.get("targetId"));
            echelonItem.put("ready", echelonInfo.get("readyId"));
            echelonItem.put("referrer", echelonInfo.get("referrerId"));
            echelonItem.put("recsource", echelonInfo.get("recsourceId"));
            echelonItem.put("recommandop", echelonInfo.get("recommandop"));

            echelonDataList.add(echelonItem);
        }

        // 5. 调用同步接口
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("data", echelonDataList);
        log.info("ReviewActivityApplicationService.syncEchelonFromReviewObj paramMap: {}", paramMap);

        // Unlike syncEchelonFromToEchelonByActivityIds, exceptions from saveSuccessorEchelon are
        // not wrapped here and reach the caller unchanged.
        Map<String, Object> syncResult = new OnlineCalibrationDomainService().saveSuccessorEchelon(paramMap);
        log.info("ReviewActivityApplicationService.syncEchelonFromReviewObj syncResult: {}",
                syncResult);
        return syncResult;
    }

    /**
     * 按盘点活动从oatr_toechelon表查询参考去向，处理成报文并调用同步接口
     *
     * @param activityIds 盘点活动id列表
     */
    public Map<String, Object> syncEchelonFromToEchelonByActivityIds(List<Long> activityIds) {
        if (CollectionUtils.isEmpty(activityIds)) {
            log.warn("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds activityIds is empty");
            return new HashMap<>(0);
        }

        // 1.1 按活动ID获取所有"已完成"盘点对象
        HRBaseServiceHelper reviewObjectHelper = new HRBaseServiceHelper("oatr_reviewobject");
        QFilter activityFilter = new QFilter("reviewactivity.id", "in", activityIds);
        QFilter reviewObjFilter = new QFilter("reviewstatus", "=", ObjectStatusEnum.END.getCode());
        // Only ended objects are read, with just the fields the echelon record needs. No ended
        // objects means an empty map and no remote call.
        DynamicObject[] reviewObjects = reviewObjectHelper.query(
                "id,employee.id,employee.empnumber,employee.name,talentfile.id,reviewactivity.id",
                new QFilter[]{activityFilter, reviewObjFilter});

        if (reviewObjects == null || reviewObjects.length == 0) {
            log.warn("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds no reviewObjects found");
            return new HashMap<>(0);
        }

        // 1.2 构建 reviewObjectId -> DynamicObject 映射
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(reviewObjects)
                .collect(Collectors.toMap(
                        ro -> ro.getLong("id"),
                        ro -> ro,
                        (v1, v2) -> v1));
        // The ids of ended objects from all the given activities go to every per-activity query
        // below.
        List<Long> reviewObjectIds = new ArrayList<>(reviewObjMap.keySet());

        // 1.3 批量查询人才档案的组织信息（org、adminorg）
        List<Long> talentFileIds = Arrays.stream(reviewObjects)
                .map(ro -> ro.getLong("talentfile.id"))
                .filter(tfId -> tfId != 0L)
                .distinct()
                .collect(Collectors.toList());
        Map<Long, Map<String, Object>> talentFileOrgMap = talentFileIds.isEmpty()
                ? Collections.emptyMap()
                : ReviewEmployeeQueryService.queryTalentFileOrgInfo(talentFileIds);

        // 2. 从oatr_toechelon表查询参考去向数据
        ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
        List<DynamicObject> toEchelonList = new ArrayList<>();
        // One query runs per activity and the records are combined into a single list, which
        // produces a single remote call.
        for (Long activityId : activityIds) {
            DynamicObject[] records = toEchelonQueryService.queryByActivityAndReviewObjectIds(activityId, reviewObjectIds);
            if (records != null && records.length > 0) {
                toEchelonList.addAll(Arrays.asList(records));
            }
        }
        if (toEchelonList.isEmpty()) {
            log.info("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds no oatr_toechelon data, skip");
            return new HashMap<>(0);
        }

        // 3. 处理toEchelon数据成同步接口报文
        List<Map<String, Object>> echelonDataList = Lists.newArrayListWithCapacity(toEchelonList.size());
        for (DynamicObject toEchelonRecord : toEchelonList) {
            long reviewObjId = toEchelonRecord.getLong("reviewobject.id");
            DynamicObject reviewObject = reviewObjMap.get(reviewObjId);
            // Records whose review object is not among the ended objects loaded above are skipped.
            if (reviewObject == null) {
                continue;
            }

            long employeeId = reviewObject.getLong("employee.id");
            String empNumber = reviewObject.getString("employee.empnumber");
            String empName = reviewObject.getString("employee.name");
            long talentFileId = reviewObject.getLong("talentfile.id");
            Map<String, Object> orgInfo = talentFileOrgMap.getOrDefault(talentFileId, Collections.emptyMap());

            Map<String, Object> echelonItem = Maps.newHashMapWithExpectedSize(10);
            echelonItem.put("employee", employeeId);
            echelonItem.put("number", empNumber);
            echelonItem.put("name", empName);
            echelonItem.put("talentfile", talentFileId);
            echelonItem.put("org", orgInfo.get("org"));
            echelonItem.put("adminorg", orgInfo.get("adminorg"));
            // The echelon fields are read as reference ids, so an unset reference is sent as 0,
            // unlike the null values the object-based variant can pass through.
            echelonItem.put("target", toEchelonRecord.getLong("echelontarget.id"));
            echelonItem.put("ready", toEchelonRecord.getLong("echelonready.id"));
            echelonItem.put("referrer", toEchelonRecord.getLong("echelonreferrer.id"));
            echelonItem.put("recsource", toEchelonRecord.getLong("echelonsource.id"));
            echelonItem.put("recommandop", toEchelonRecord.getString("echelonreason"));

            echelonDataList.add(echelonItem);
        }

        if (echelonDataList.isEmpty()) {
            log.info("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds echelonDataList is empty after build, skip");
            return new HashMap<>(0);
        }

        // 4. 调接口同步（接口异常记录日志后抛出业务异常）
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(2);
        paramMap.put("data", echelonDataList);
        // Any failure of the remote save is logged and rethrown as a KDBizException with a
        // localized message. The empty-map returns above happen without calling the service.
        try {
            log.info("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds paramMap {}", paramMap);
            Map<String, Object> syncResult = new OnlineCalibrationDomainService().saveSuccessorEchelon(paramMap);
            log.info("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds syncResult {}", syncResult);
            return syncResult;
        } catch (Exception e) {
            log.error("ReviewActivityApplicationService.syncEchelonFromToEchelonByActivityIds error", e);
            throw new KDBizException(ResManager.loadKDString("同步继任梯队接口异常，请联系管理员。", "ReviewActivityApplicationService_8", "tdc-oatr-business"));
        }
    }
    /**
     * 同步盘点对象推荐入池的推荐人才信息
     * 组装数据并调用 syncRecommendTalent 同步到人才池系统
     *
     * @param activityIds 盘点活动id列表
     */
    public void syncRecommendInfoToPool(List<Long> activityIds) {
        if (HRCollUtil.isEmpty(activityIds)) {
            return;
        }
        log.info("ReviewActivityApplicationService.syncRecommendInfoToPool activityIds: {}", activityIds);

        // 1. 查询 reviewactivity（盘点活动）以获取 org
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        DynamicObjectCollection reviewActivities = activityQueryService.listReviewActivity(activityIds);
        if (reviewActivities == null || reviewActivities.isEmpty()) {
            log.warn("ReviewActivityApplicationService.syncRecommendInfoToPool reviewActivities is empty");
            return;
        }
        // Each activity maps to its createorg id, which becomes the "org" of its recommendation
        // payload. Duplicate ids keep the first value.
        Map<Long, Long> activityOrgMap = reviewActivities.stream()
                .collect(Collectors.toMap(
                        act -> act.getLong("id"),
                        act -> act.getLong("createorg.id"),
                        (v1, v2) -> v1));

        // 2. 按活动查询盘点对象的推荐入池数据，按活动分组
        RecommendToPoolService poolService = new RecommendToPoolService();
        Map<Long, List<DynamicObject>> activityToPoolMap = poolService.queryByActivityIds(activityIds);
        if (activityToPoolMap.isEmpty()) {
            log.info("ReviewActivityApplicationService.syncRecommendInfoToPool topool is empty for all activities");
            return;
        }

        // The current user stands in as recommender for rows with no recommenduser.
        long currUserId = RequestContext.get().getCurrUserId();

        // 3. 按活动分组组装 recommendTalentData 并调用同步接口
        for (Map.Entry<Long, List<DynamicObject>> entry : activityToPoolMap.entrySet()) {
            Long activityId = entry.getKey();
            List<DynamicObject> toPoolRows = entry.getValue();
            Long createOrgId = activityOrgMap.get(activityId);
            // Activities with no org, or with org 0, are skipped entirely. So are rows without an
            // employee or a pool, and activities left with no valid rows send nothing.
            if (createOrgId == null || createOrgId == 0L) {
                continue;
            }

            List<Map<String, Object>> recommendTalentData = Lists.newArrayListWithCapacity(toPoolRows.size());
            for (DynamicObject toPoolRow : toPoolRows) {
                long employeeId = toPoolRow.getLong("reviewobject.employee.id");
                long poolId = toPoolRow.getLong("talentpool.id");
                if (employeeId == 0L || poolId == 0L) {
                    continue;
                }

                long recommendUserId = toPoolRow.getLong("recommenduser.id");

                Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(4);
                talentInfoMap.put("employee", employeeId);
                talentInfoMap.put("recommendintopool", poolId);
                // A recommend user of 0 is replaced by the current user. Example: rows with
                // recommenduser 0 and 55 send currUserId and 55.
                talentInfoMap.put("recommendemp", recommendUserId != 0L ? recommendUserId : currUserId);
                talentInfoMap.put("recommendreason", toPoolRow.getString("reason"));

                recommendTalentData.add(talentInfoMap);
            }

            if (recommendTalentData.isEmpty()) {
                continue;
            }

            Map<String, Object> recommendTalentInfoMap = Maps.newHashMapWithExpectedSize(5);
            recommendTalentInfoMap.put("org", createOrgId);
            // The recommend source is a fixed id written into every payload, whichever activity it
            // comes from.
            recommendTalentInfoMap.put("recommendsource", 1737001619649838080L);
            recommendTalentInfoMap.put("data", recommendTalentData);

            log.info("ReviewActivityApplicationService.syncRecommendInfoToPool activityId={}, dataSize={}",
                    activityId, recommendTalentData.size());
            // One remote call is made per activity. A failure throws KDBizException out of the
            // loop, so later activities are not synced, while earlier ones have already been sent.
            Map<String, Object> syncResult = syncRecommendTalent(recommendTalentInfoMap);
            log.info("ReviewActivityApplicationService.syncRecommendInfoToPool activityId={} syncResult: {}",
                    activityId, syncResult);
        }
    }

    /**
     * 按盘点活动id列表同步继任者梯队数据（从oatr_toechelon），并记录返回的错误数据
     *
     * @param activityIdList 盘点活动id列表
     */
    public void syncEchelonFromToEchelonAndHandleResult(List<Long> activityIdList) {
        Map<String, Object> echelonSyncResult = this.syncEchelonFromToEchelonByActivityIds(activityIdList);
        // The "errorData" list from the sync result is only logged. When the sync was skipped, the
        // empty map yields null here.
        List<Map<String, Object>> echelonErrorDataList = (List<Map<String, Object>>) echelonSyncResult.get("errorData");
        log.info("ReviewActivityApplicationService.syncEchelonFromToEchelonAndHandleResult echelonErrorDataList: {}",
                echelonErrorDataList);
    }
}
