/*
 * Keeps collaborator data of review groups in step with HR data and notifies people whose
 * collaboration starts or stops. personInfoSnapshot loads the groups of the given activities, has
 * UpdateHistoryVidService rewrite the job, admin org and position fields of every group entry,
 * then saves the groups. fillWorkInfo fills those same three fields on unsaved collaborator rows
 * from each user's primary assignment. updateActivityCollaboratorNum recounts an activity's
 * distinct enabled collaborators under a distributed lock and a transaction. Both
 * sendMsgNotifyCollaborator variants build new and old group-to-status maps for
 * mergeCollaboratorSendMsg, which diffs them, merges users sharing the same group set, and sends
 * one start or stop message per set.
 */
package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.oatr.bussiness.application.ext.BosMessageService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.dto.UpdateVidDto;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.UpdateHistoryVidService;
import kd.tdc.oatr.common.enums.VidPropType;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmpPosOrgRelService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Title: ReviewCollaboratorService
 * @Description: 协作人接口
 */
public class ReviewCollaboratorServiceImpl implements ReviewCollaboratorService {
    private static final Log LOG = LogFactory.getLog(ReviewCollaboratorServiceImpl.class);

    /**
     * 盘点分组数据中心
     */
    private static final HRBaseServiceHelper REPOSITORY =
            new HRBaseServiceHelper("oatr_reviewgroup");

    @Override
    public void personInfoSnapshot(DynamicObject[] reviewActivityDOArr) {
        // A null or empty array returns before any query. Otherwise the groups of all given
        // activities are found by one query on their ids, then saved in one call.
        if (reviewActivityDOArr == null || reviewActivityDOArr.length == 0) {
            return;
        }
        List<Long> activityIdList = Arrays.stream(reviewActivityDOArr)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        QFilter idQF = new QFilter("reviewactivity", "in", activityIdList);
        // Only entryentity and the three HR fields are loaded. The entries of every group are
        // flattened into one list so the history service handles them in a single call, and
        // PROP_MAPPING tells it which entry field holds each VidPropType.
        DynamicObject[] dynamicObjects = REPOSITORY.load("entryentity,adminorg,position,job",
                new QFilter[]{idQF});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        UpdateVidDto updateVidDto = new UpdateVidDto();
        updateVidDto.setDynamicObjectList(
                Arrays.stream(dynamicObjects)
                        .map(dy -> dy.getDynamicObjectCollection("entryentity"))
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()));
        updateVidDto.setPropMapping(PROP_MAPPING);
        UpdateHistoryVidService.getInstance().updateHistoryVid(updateVidDto);
        // The flattened list holds the same entry objects that sit inside dynamicObjects, so
        // saving the groups after updateHistoryVid persists what it changed on them; saving before
        // the call would write the old values.
        REPOSITORY.save(dynamicObjects);
    }

    /**
     * Maps each VidPropType to the one entry field it applies to, and is read by
     * personInfoSnapshot. As a static field it is set when the class is initialized, before any
     * instance method runs, even though it is declared after its first use.
     */
    private static final Map<VidPropType, List<String>> PROP_MAPPING =
            ImmutableMapUtil.of(VidPropType.JOB, Collections.singletonList("job"),
                    VidPropType.ADMIN_ORG, Collections.singletonList("adminorg"),
                    VidPropType.POSITION, Collections.singletonList("position"));

    /**
     * 获取属性ID
     *
     * @param dynamicObject 动态对象
     * @param prop          实体属性名
     * @return 属性值
     */
    private long getPropId(DynamicObject dynamicObject, String prop) {
        // Accepts either a loaded reference object, whose id is used, or a raw Long id. Any other
        // value, null included, gives 0, so a row without a collaborator maps to user id 0.
        Object propValue = dynamicObject.get(prop);
        if (propValue instanceof DynamicObject) {
            return ((DynamicObject) propValue).getLong("id");
        } else if (propValue instanceof Long) {
            return (Long) propValue;
        }
        return 0;
    }

    @Override
    public void fillWorkInfo(DynamicObjectCollection reviewCollaboratorDOCol) {
        if (CollectionUtils.isEmpty(reviewCollaboratorDOCol)) {
            return;
        }

        // Only rows not loaded from the database are looked up, and duplicate user ids are kept as
        // built. The final loop still walks every row, so a saved row is filled too when its user
        // also appears on an unsaved row.
        List<Long> userIdList = reviewCollaboratorDOCol.stream()
                // 过滤掉已经持久化的
                .filter(dy -> !dy.getDataEntityState().getFromDatabase())
                .map(dy -> getPropId(dy, "collaborator")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(userIdList)) {
            return;
        }

        // Maps user id to employee id. An empty result ends the method with a warning, and no row
        // is changed.
        Map<Long, Long> userEmpIdMapping = IEmployeeService.getInstance()
                .getEmpUserIdMapping(userIdList, EmpUserMappingEnum.EMP_BY_USER);
        if (HRMapUtils.isEmpty(userEmpIdMapping)) {
            LOG.warn("getEmpUserIdMapping#isEmpty: {}", userEmpIdMapping);
            return;
        }
        String selectProp = String.join(",", "position", "adminorg", "job", "employee");

        // Looks up the primary assignment of each mapped employee, keyed by employee id, with only
        // position, admin org, job and employee selected.
        Map<Long, DynamicObject> empPosOrgRelMap =
                IEmpPosOrgRelService.getInstance().getAssignmentIsPrimary(selectProp,
                        Lists.newArrayList(userEmpIdMapping.values()));

        if (CollectionUtils.isEmpty(empPosOrgRelMap)) {
            LOG.warn("getAssignmentIsPrimary#empPosOrgRelMap#isEmpty: {}", userEmpIdMapping);
            return;
        }

        reviewCollaboratorDOCol.forEach(dy -> {
            long userId = getPropId(dy, "collaborator");

            Long empId = userEmpIdMapping.get(userId);
            // Rows whose user has no employee, or whose employee has no primary assignment, are
            // left as they are.
            if (empId == null || empPosOrgRelMap.get(empId) == null) {
                return;
            }
            DynamicObject empPosDy = empPosOrgRelMap.get(empId);

            // Each field is written only when the row has no value yet and the assignment has one,
            // so values already entered are kept. For example, a row with position set but job and
            // admin org empty gets only job and admin org.
            setValueSkipNotNull(dy, "position", empPosDy.get("position"));
            setValueSkipNotNull(dy, "job", empPosDy.get("job"));
            setValueSkipNotNull(dy, "adminorg", empPosDy.get("adminorg"));
        });
    }

    /**
     * 当指定属性为空时，设置指定属性值
     *
     * @param dynamicObject 动态对象
     * @param prop          指定属性
     * @param value         待设置的属性值
     */
    private void setValueSkipNotNull(DynamicObject dynamicObject, String prop, Object value) {
        if (Objects.isNull(value)) {
            return;
        }
        // An existing value always wins. The field is written only while it is still null, and a
        // null source value is never written.
        if (!Objects.isNull(dynamicObject.get(prop))) {
            return;
        }
        dynamicObject.set(prop, value);
    }

    @Override
    public void updateActivityCollaboratorNum(long activityId) {
        // An id of 0 is treated as no activity, so nothing is counted or saved.
        if (activityId == 0) {
            return;
        }

        // 查询盘点活动
        HRBaseServiceHelper activityHelper =
                new HRBaseServiceHelper("oatr_reviewactivity");

        // The lock key carries the activity id, so only updates of the same activity wait for each
        // other. The lock is created outside the transaction, so try-with-resources closes the
        // transaction first and the lock after it.
        try (DLock lock = DLock.create("updateCollaboratorNum_" + activityId)) {
            try (TXHandle txHandle = TX.required("updateActivityCollaboratorNum")) {
                // tryLock waits at most 10000 ms. On timeout the KDBizException goes through the
                // catch below, so the transaction is marked for rollback and the error is logged
                // before it is rethrown.
                try {
                    // 10秒未获取到锁就抛异常
                    if (!lock.tryLock(10000)) {
                        throw new KDBizException("save error！");
                    }
                    // 获取有效所选分组所有人员
                    DynamicObject[] dynamicObjects = REPOSITORY.queryOriginalArray(
                            "entryentity.collaborator,entryentity.colstatus",
                            new QFilter("reviewactivity", "=", activityId).toArray());

                    // 获取开启状态且有效的联络人并去重
                    long number = Arrays.stream(dynamicObjects)
                            .filter(dynamicObject -> HRStringUtils.equals("1",
                                    dynamicObject.getString("entryentity.colstatus")))
                            .map(dy -> dy.getLong("entryentity.collaborator")).distinct().count();

                    // 更新人员数
                    DynamicObject reviewActivity = activityHelper.queryOne("collaboratornum",
                            new QFilter("id", "=", activityId));
                    // number counts distinct collaborator ids over the queried rows whose
                    // colstatus is "1", so a person enabled in two groups of the activity counts
                    // once. For example, rows (A,"1"), (B,"0"), (A,"1"), (C,"1") give 2. The count
                    // is saved into collaboratornum inside the same transaction.
                    reviewActivity.set("collaboratornum", number);
                    activityHelper.saveOne(reviewActivity);
                } catch (Exception e) {
                    txHandle.markRollback();
                    LOG.error("updateActivityCollaboratorNum error: ", e);
                    // Rethrowing after markRollback lets the caller see the failure, while
                    // try-with-resources still closes the transaction and then the lock.
                    throw e;
                }
            }
        }
    }


    @Override
    public void sendMsgNotifyCollaborator(DynamicObject[] newReviewGroupObjs,
            DynamicObject[] oldReviewGroupObjs) {
        // Each array becomes group id -> (collaborator id -> colstatus). A duplicate group id, or
        // a duplicate collaborator within one group, keeps the first occurrence.
        Map<Long, Map<Long, String>> newCollaborateMap =
                Arrays.stream(newReviewGroupObjs).collect(Collectors.toMap(
                        reviewGroupObj -> reviewGroupObj.getLong("id"),
                        reviewGroupObj -> reviewGroupObj
                                .getDynamicObjectCollection("entryentity").stream().collect(
                                        Collectors.toMap(entry -> entry.getLong("collaborator.id"),
                                                entry -> entry.getString("colstatus"),
                                                (v1, v2) -> v1)),
                        (v1, v2) -> v1));
        Map<Long, Map<Long, String>> oldCollaborateMap =
                Arrays.stream(oldReviewGroupObjs).collect(Collectors.toMap(
                        reviewGroupObj -> reviewGroupObj.getLong("id"),
                        reviewGroupObj -> reviewGroupObj
                                .getDynamicObjectCollection("entryentity").stream()
                                .collect(Collectors.toMap(
                                        entry -> entry.getLong("collaborator.id"),
                                        entry -> entry.getString("colstatus"),
                                        (v1, v2) -> v1)),
                        (v1, v2) -> v1));

        // One activity name, taken from the first old group, is used in every message. Group names
        // come from the old groups only.
        String activityName = oldReviewGroupObjs[0].getString("reviewactivity.name");
        Map<Long, String> groupNameMap = Arrays.stream(oldReviewGroupObjs)
                .collect(Collectors.toMap(
                        groupObj -> groupObj.getLong("id"),
                        groupObj -> groupObj.getString("name"),
                        (v1, v2) -> v1));

        // Only groups present in the old map are compared, so a group found only in the new array
        // produces no message.
        mergeCollaboratorSendMsg(newCollaborateMap, oldCollaborateMap,
            groupNameMap, activityName);
    }


    @Override
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupCollaStatusMap,
            List<Long> reviewGroupIds) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        // The new state arrives as a ready map, and the stored groups are loaded as the old state.
        // If none are found, nothing is sent.
        DynamicObject[] oldReviewGroupObjs = reviewGroupService.listReviewGroup(reviewGroupIds);
        if (HRArrayUtils.isEmpty(oldReviewGroupObjs)) {
            return;
        }
        String activityName = oldReviewGroupObjs[0].getString("reviewactivity.name");
        Map<Long, String> groupNameMap = Arrays.stream(oldReviewGroupObjs)
            .collect(Collectors.toMap(
                groupObj -> groupObj.getLong("id"),
                groupObj -> groupObj.getString("name"),
                (v1, v2) -> v1));
        // 构建盘点组Map，key为盘点组id，value为联络人数据集合
        Map<Long, Map<Long, String>> oldGroupCollaStatusMap = new HashMap<>(16);
        for (DynamicObject oldReviewGroupObj : oldReviewGroupObjs) {
            long reviewGroupId = oldReviewGroupObj.getLong("id");

            Map<Long, String> collaStatusMap = new HashMap<>(16);
            // 获取盘点组下联络人
            DynamicObjectCollection entryEntity = oldReviewGroupObj
                .getDynamicObjectCollection("entryentity");
            // A group with no entries still gets an empty map, so every collaborator in its new
            // state counts as newly added.
            if (HRCollUtil.isEmpty(entryEntity)) {
                oldGroupCollaStatusMap.put(reviewGroupId, collaStatusMap);
                continue;
            }
            for (DynamicObject entry : entryEntity) {
                long userId = entry.getLong("collaborator.id");
                String colStatus = entry.getString("colstatus");
                // put overwrites, so for a duplicate collaborator the last entry's status wins,
                // whereas the array variant keeps the first.
                collaStatusMap.put(userId, colStatus);
            }
            oldGroupCollaStatusMap.put(reviewGroupId, collaStatusMap);
        }
        mergeCollaboratorSendMsg(groupCollaStatusMap, oldGroupCollaStatusMap,
            groupNameMap, activityName);
    }

    /**
     * Walks each old group, compares it with the same group's new map, and builds per-group lists
     * of users to begin and to stop. Both lists are stored even when empty, so each group id
     * appears in both maps.
     */
    public void mergeCollaboratorSendMsg(
            Map<Long, Map<Long, String>> newGroupCollaStatusMap,
            Map<Long, Map<Long, String>> oldGroupCollaStatusMap,
            Map<Long, String> groupNameMap, String activityName) {
        // 构建发送消息模板所需数据
        Map<Long, List<Long>> groupBeginCollaUserIdsMap = new HashMap<>(16);
        Map<Long, List<Long>> groupStopCollaUserIdsMap = new HashMap<>(16);
        // 校验差异
        for (Entry<Long, Map<Long, String>> oldGroupCollaEntry : oldGroupCollaStatusMap
            .entrySet()) {
            Long groupId = oldGroupCollaEntry.getKey();
            Map<Long, String> oldCollaborateMap = oldGroupCollaEntry.getValue();
            Map<Long, String> collaborateMap = newGroupCollaStatusMap.get(groupId);

            List<Long> beginCollaUserIds = new ArrayList<>(10);
            List<Long> stopCollaUserIds = new ArrayList<>(10);
            // For a user in the old map: gone from the new map with old status "1" means stop;
            // status changed to "1" means begin; status changed to any other value means stop; an
            // unchanged status means nothing.
            for (Entry<Long, String> oldEntry : oldCollaborateMap.entrySet()) {
                Long collaboratorId = oldEntry.getKey();
                String colStatus = oldEntry.getValue();

                // 判断集合是否包含盘点活动迁移时的联络人
                if (!collaborateMap.containsKey(collaboratorId)) {
                    // 判断盘点活动迁移时的状态
                    if ("1".equals(colStatus)) {
                        // 不包含且状态为启用则为停止协作名单
                        stopCollaUserIds.add(collaboratorId);
                    }
                    continue;
                }

                // 包含则判断状态
                String newColStatus = collaborateMap.get(collaboratorId);
                if (!colStatus.equals(newColStatus)) {
                    // 之前状态为停用现状态为启用则为开启协作名单
                    if ("1".equals(newColStatus)) {
                        beginCollaUserIds.add(collaboratorId);
                    } else {
                        // 之前状态为启用现状态为停用或无效则为停止协作名单
                        stopCollaUserIds.add(collaboratorId);
                    }
                }
            }

            // 新增的开启协作明细
            Set<Long> userIds = new HashSet<>(collaborateMap.keySet());
            // Users only in the new map are additions, and they begin collaboration only when
            // their status is "1".
            userIds.removeAll(oldCollaborateMap.keySet());
            for (Long userId : userIds) {
                String newColStatus = collaborateMap.get(userId);
                if ("1".equals(newColStatus)) {
                    beginCollaUserIds.add(userId);
                }
            }

            // Example: old {A:"1", B:"0", C:"1"} and new {B:"1", C:"1", D:"1"} give begin [B, D]
            // and stop [A]. C is unchanged, so it gets no message.
            groupBeginCollaUserIdsMap.put(groupId, beginCollaUserIds);
            groupStopCollaUserIdsMap.put(groupId, stopCollaUserIds);
        }

        // 获取员工所在的盘点组名称
        Map<Long, List<String>> beginCollaUserGroupMap =
            getUserToGroupNameMap(
            groupNameMap, groupBeginCollaUserIdsMap);
        // Both maps are inverted to user id -> names of the groups where that user begins (or
        // stops). A user affected in several groups then gets one message that lists them all.
        Map<Long, List<String>> stopCollaUserGroupMap =
            getUserToGroupNameMap(
            groupNameMap, groupStopCollaUserIdsMap);

        // 对于盘点组名称相同的员工进行合并
        Pair<Map<String, List<Long>>, Map<String, List<String>>> beginSameGroupUserInfo =
            getSameGroupUserInfo(beginCollaUserGroupMap);
        // Users with the same sorted set of group names share one key, and each key becomes one
        // message to all of its users.
        Map<String, List<Long>> beginSameGroupUserIdsMap = beginSameGroupUserInfo.getLeft();
        Map<String, List<String>> beginSameGroupNameMap = beginSameGroupUserInfo.getRight();
        Pair<Map<String, List<Long>>, Map<String, List<String>>> stopSameGroupUserInfo =
            getSameGroupUserInfo(stopCollaUserGroupMap);
        Map<String, List<Long>> stopSameGroupUserIdsMap = stopSameGroupUserInfo.getLeft();
        Map<String, List<String>> stopSameGroupNameMap = stopSameGroupUserInfo.getRight();

        // 发送开启协作通知
        for (Entry<String, List<Long>> sameGroupUserIdsMap : beginSameGroupUserIdsMap
            .entrySet()) {
            String sameGroupKey = sameGroupUserIdsMap.getKey();
            List<Long> userIds = sameGroupUserIdsMap.getValue();
            List<String> groupNameList = beginSameGroupNameMap.get(sameGroupKey);
            // One begin message is sent per distinct group-name set, and all begin messages go out
            // before any stop message.
            sendBeginCollaMsg(userIds, activityName, groupNameList);
        }

        // 发送停止协作通知
        for (Entry<String, List<Long>> sameGroupUserIdsMap : stopSameGroupUserIdsMap
            .entrySet()) {
            String sameGroupKey = sameGroupUserIdsMap.getKey();
            List<Long> userIds = sameGroupUserIdsMap.getValue();
            List<String> groupNameList = stopSameGroupNameMap.get(sameGroupKey);
            // Stop messages follow the same per-set grouping as begin messages.
            sendStopCollaMsg(userIds, activityName, groupNameList);
        }

    }

    /**
     * Each user's name list is sorted in place, so order alone can't split equal sets, then joined
     * with "#" as the key. For example, user 1 with [B, A] and user 2 with [A, B] both get key
     * "A#B" and land in one list. The name map keeps the last user's sorted list for the key,
     * which equals the others'.
     */
    private Pair<Map<String, List<Long>>, Map<String, List<String>>> getSameGroupUserInfo(
        Map<Long, List<String>> userGroupMap) {
        Map<String, List<Long>> sameGroupUserIdsMap = new HashMap<>(16);
        Map<String, List<String>> sameGroupNameMap = new HashMap<>(16);
        for (Entry<Long, List<String>> userGroupEntry : userGroupMap
            .entrySet()) {
            Long userId = userGroupEntry.getKey();
            List<String> groupNames = userGroupEntry.getValue();
            Collections.sort(groupNames);
            String sameGroupNameKey = StringUtils.join(groupNames, "#");
            List<Long> userIds = sameGroupUserIdsMap.get(sameGroupNameKey);
            // A missing key starts a new list. Putting an existing list again changes nothing.
            if (HRCollUtil.isEmpty(userIds)) {
                userIds = new ArrayList<>(10);
            }
            userIds.add(userId);
            sameGroupUserIdsMap.put(sameGroupNameKey, userIds);
            sameGroupNameMap.put(sameGroupNameKey, groupNames);
        }
        return Pair.of(sameGroupUserIdsMap, sameGroupNameMap);
    }

    /**
     * Inverts group id -> user ids into user id -> group names, adding names in map iteration
     * order. It serves both the begin map and the stop map, and a group id with no entry in
     * groupNameMap adds null to the list.
     */
    private Map<Long, List<String>> getUserToGroupNameMap(Map<Long, String> groupNameMap,
        Map<Long, List<Long>> groupCollaUserIdsMap) {
        Map<Long, List<String>> userGroupNameMap = new HashMap<>(16);
        for (Entry<Long, List<Long>> groupCollaUserEntry : groupCollaUserIdsMap
            .entrySet()) {
            Long groupId = groupCollaUserEntry.getKey();
            String groupName = groupNameMap.get(groupId);
            List<Long> userIds = groupCollaUserEntry.getValue();
            for (Long userId : userIds) {
                List<String> groupNameList = userGroupNameMap.get(userId);
                if (HRCollUtil.isEmpty(groupNameList)) {
                    groupNameList = new ArrayList<>(10);
                }
                groupNameList.add(groupName);
                userGroupNameMap.put(userId, groupNameList);
            }
        }
        return userGroupNameMap;
    }

    /**
     * @param beginCollaUserIds 开启协作用户id
     * @param activityName      盘点活动名称
     * @param groupNames        盘点组名称
     */
    private void sendBeginCollaMsg(List<Long> beginCollaUserIds, String activityName,
            List<String> groupNames) {
        // Title and tag share one resource key. The content fills in the current request user's
        // name, the activity name, and the group names joined with the localized separator.
        String title = ResManager.loadKDString("盘点活动协作通知",
                "ReviewCollaboratorServiceImpl_0", "tdc-oatr-business");
        String userName = RequestContext.get().getUserName();
        String separator = ResManager.loadKDString("、",
                "ReviewCollaboratorServiceImpl_3", "tdc-oatr-business");
        String groupName = StringUtils.join(groupNames, separator);
        // {0}向你分配了{1}中{2}的协作工作
        String content = ResManager.loadKDString("{0}向你分配了{1}中{2}的协作工作",
                "ReviewCollaboratorServiceImpl_1", "tdc-oatr-business",
                userName, activityName, groupName);
        // senderId is fixed at 0, and no business data id or entity number is attached.
        Long senderId = 0L;
        String tag = ResManager.loadKDString("盘点活动协作通知",
                "ReviewCollaboratorServiceImpl_0", "tdc-oatr-business");
        Long bizDataId = null;
        String entityNumber = null;
        BosMessageService.sendMessage(title, content,
                null, senderId, beginCollaUserIds, tag, bizDataId,
                entityNumber);
    }

    /**
     * @param stopCollaUserIds 停止协作用户id
     * @param activityName     盘点活动名称
     * @param groupNames       盘点组名称
     */
    private void sendStopCollaMsg(List<Long> stopCollaUserIds, String activityName,
            List<String> groupNames) {
        // Built like sendBeginCollaMsg, but with the stop title and tag (key _2) and the stop
        // content (key _4).
        String title = ResManager.loadKDString("盘点活动协作停止通知",
                "ReviewCollaboratorServiceImpl_2", "tdc-oatr-business");
        String userName = RequestContext.get().getUserName();
        String separator = ResManager.loadKDString("、",
                "ReviewCollaboratorServiceImpl_3", "tdc-oatr-business");
        String groupName = StringUtils.join(groupNames, separator);
        // {0}停止了你对于{1}中{2}的协作工作
        String content = ResManager.loadKDString("{0}停止了你对于{1}中{2}的协作工作",
                "ReviewCollaboratorServiceImpl_4", "tdc-oatr-business",
                userName, activityName, groupName);
        Long senderId = 0L;
        String tag = ResManager.loadKDString("盘点活动协作停止通知",
                "ReviewCollaboratorServiceImpl_2", "tdc-oatr-business");
        Long bizDataId = null;
        String entityNumber = null;
        BosMessageService.sendMessage(title, content,
                null, senderId, stopCollaUserIds, tag, bizDataId,
                entityNumber);
    }
}
