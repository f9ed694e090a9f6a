/*
 * Reads and writes review group records of the "oatr_reviewgroup" entity through one shared static
 * helper, filtering by group id, by the owning activity, or by collaborator rows in each group's
 * entry collection. Each query selects only the fields its caller reads, and several use aliases
 * so callers read collaborator fields under short keys. The permission check chains three methods:
 * listReviewGroupByGroup loads rows, listReviewGroupCollaboratorMap groups them into group id to
 * collaborator ids, and hasPermCollaborator tests the current request user against that list.
 * initOneGroup creates the group numbered "default" that queryDefaultReviewGroup later looks up.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * @desc: 人才盘点-盘点组
 */

public class ReviewGroupService {
    /**
     * Shared by every instance and the service's only state, so all methods go through this one
     * helper bound to "oatr_reviewgroup".
     */
    private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

    public int count(QFilter[] filters) {
        return REVIEW_GROUP_HELPER.count("oatr_reviewgroup", filters);
    }

    /**
     * 查询盘点组信息
     *
     * @param groupIds
     * @return
     */
    public DynamicObject[] listReviewGroup(List<Long> groupIds) {
        // The id list goes unchanged into an "in" filter, and the query brings each group's entry
        // rows with collaborator, collaborator number and status.
        QFilter idFilter = new QFilter("id", "in", groupIds);
        return REVIEW_GROUP_HELPER.query("id,name,reviewactivity,entryentity.collaborator,entryentity.collaborator.number,entryentity.colstatus", new QFilter[]{idFilter});
    }

    /**
     * 批量保存盘点组
     *
     * @param groupData
     */
    public void saveReviewGroup(DynamicObject[] groupData) {
        // An empty array returns early, so the helper's save is never called with nothing to
        // store.
        if (HRArrayUtils.isEmpty(groupData)) {
            return;
        }
        REVIEW_GROUP_HELPER.save(groupData);
    }

    /**
     * 初始化单个默认盘点组
     *
     * @param activityId
     */
    public void initOneGroup(Object activityId) {
        // The record starts empty from the entity's metadata and gets fixed values below: sort
        // order 1, enable "1", status "C", and number "default", which is the value
        // queryDefaultReviewGroup matches on.
        DynamicObject reviewGroupObj = REVIEW_GROUP_HELPER.generateEmptyDynamicObject();
        reviewGroupObj.set("reviewactivity", activityId);
        reviewGroupObj.set("sortnum", 1);
        reviewGroupObj.set("enable", "1");
        reviewGroupObj.set("status", "C");
        // Name and description come from resource keys, so they are stored in the language of the
        // request that creates the group.
        reviewGroupObj.set("name", ResManager.getLocaleString("默认盘点组", "ReviewGroupService_0", "tdc-oatr-business"));
        reviewGroupObj.set("number", "default");
        reviewGroupObj.set("description", ResManager.getLocaleString("默认生成的盘点组，盘点活动下对象使用工具一致时使用。", "ReviewGroupService_1", "tdc-oatr-business"));
        // Nothing here checks whether the activity already has a default group, so callers decide
        // when this runs.
        REVIEW_GROUP_HELPER.saveOne(reviewGroupObj);
    }

    public boolean isExists(Object pkValue) {
        return REVIEW_GROUP_HELPER.isExists(pkValue);
    }

    public boolean isExists(QFilter[] qFilters) {
        return REVIEW_GROUP_HELPER.isExists(qFilters);
    }

    public DynamicObject[] listReviewGroupByActivity(Object activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // The alias "collaborator.number" lets callers read each entry's collaborator number under
        // that shorter key.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.collaborator.number collaborator.number", new QFilter[]{activityFilter});
    }

    public DynamicObject queryDefaultReviewGroup(Object activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Both filters must match, so this finds the group initOneGroup created for the given
        // activity.
        QFilter groupFilter = new QFilter("number", "=", "default");
        return REVIEW_GROUP_HELPER.queryOne(new QFilter[]{activityFilter, groupFilter});
    }

    public DynamicObject[] listReviewGroupByGroup(List<Long> groupIds) {
        QFilter idFilter = new QFilter("id", "in", groupIds);
        // This query feeds listReviewGroupCollaboratorMap and listReviewGroupCollaboratorName,
        // which read the fields "id", "entryentity.collaborator" and the alias
        // "collaborator.name".
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.collaborator.number collaborator.number,entryentity.collaborator.name collaborator.name", new QFilter[]{idFilter});
    }

    public DynamicObject[] listReviewGroupByCollId(Object activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // Despite the method name, this filters on the activity and returns each entry's
        // collaborator with its status, org, position and job.
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,reviewactivity,entryentity.collaborator,entryentity.colstatus,entryentity.adminorg,entryentity.position,entryentity.job", new QFilter[]{activityFilter});
    }

    /**
     * 根据ID查询盘点组的编码和名称
     *
     * @param id
     * @return
     */
    public DynamicObject getReviewGroupById(Object id) {
        QFilter idFilter = new QFilter("id", "=", id);
        return REVIEW_GROUP_HELPER.queryOriginalOne("id,name,number", new QFilter[]{idFilter});
    }

    public DynamicObject getReviewGroupByColId(Object activityId, Object id) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        // The filter is on the entry row id, not the group id, so this returns the group holding
        // that collaborator entry within the given activity.
        QFilter idFilter = new QFilter("entryentity.id", "=", id);
        return REVIEW_GROUP_HELPER.queryOriginalOne("id,name,number,reviewactivity,entryentity.collaborator,entryentity.collaborator.name", new QFilter[]{idFilter, activityFilter});
    }

    /**
     * 根据activityID获取所有盘点组的盘点人数据
     *
     * @param activityId
     * @return
     */
    public DynamicObject[] getReviewGroupByActivityId(Object activityId) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,entryentity.collaborator", new QFilter[]{activityFilter});
    }

    public DynamicObject[] getReviewGroupByBosUser(Object activityId, long bosUserid) {
        QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
        QFilter collaboratorFilter = new QFilter("entryentity.collaborator", "=", bosUserid);
        // Only entries whose colstatus is "1" count, so a user listed in a group with another
        // status gets no rows back.
        QFilter colStatusFilter = new QFilter("entryentity.colstatus", "=", "1");
        return REVIEW_GROUP_HELPER.queryOriginalArray("id,name,number,reviewactivity,entryentity.collaborator", new QFilter[]{collaboratorFilter, activityFilter, colStatusFilter});
    }
    /**
     * 查询盘点组和盘点人集合的映射关系
     */
    public Map<Long, List<Long>> listReviewGroupCollaboratorMap(List<Long> reviewGroupIds) {
        DynamicObject[] reviewGroupObj = listReviewGroupByGroup(reviewGroupIds);
        // Rows are grouped by group id with collaborators kept in row order; for example rows (10,
        // 501), (10, 502), (11, 503) give {10=[501, 502], 11=[503]}, and a requested id with no
        // rows is absent from the map.
        return Arrays.stream(reviewGroupObj)
                .collect(Collectors.groupingBy(obj -> obj.getLong("id"),
                        Collectors.mapping(obj -> obj.getLong("entryentity.collaborator"), Collectors.toList())));
    }
    public List<String> listReviewGroupCollaboratorName(Long reviewGroupId) {
        DynamicObject[] reviewGroupObj = listReviewGroupByGroup(Collections.singletonList(reviewGroupId));
        // Yields one name per returned row in query order, with duplicates kept.
        return Arrays.stream(reviewGroupObj)
                .map(obj -> obj.getString("collaborator.name"))
                .collect(Collectors.toList());
    }

    /**
     * 判断当前用户在不在盘点组，如果在盘点组内，则有数据权限
     *
     * @param collaborationIds
     * @return
     */
    public boolean hasPermCollaborator(List<Long> collaborationIds) {
        // The user id comes from the current request context; an empty or null list gives false
        // before contains is evaluated.
        long currUserId = RequestContext.get().getCurrUserId();
        return !CollectionUtils.isEmpty(collaborationIds)&&collaborationIds.contains(currUserId);

    }
    public boolean hasPermCollaborator(long groupId) {
        //判断当前用户在不在该盘点组内
        Map<Long, List<Long>> reviewGroupCollaborationIdMap = listReviewGroupCollaboratorMap(Lists.newArrayList(groupId));
        // If the group returned no rows, get yields null and the overload above treats that as no
        // permission.
        List<Long> collaborationIds = reviewGroupCollaborationIdMap.get(groupId);
        return hasPermCollaborator(collaborationIds);
    }

}
