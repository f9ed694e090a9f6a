/*
 * Reads review activities ("oatr_reviewactivity") and their review objects for other services. The
 * status helpers classify an activity: END or STOP counts as ended, and WAIT_START or GOING counts
 * as in progress. The id-based overload loads the activity first and treats a missing one as not
 * ended. Other methods load, count or query activities through one shared helper, and
 * listReviewActivity splits very large id lists into batches. getReviewObjectWithPerm filters an
 * activity's review objects twice: first by the talent file's organisation inside the query, then
 * by a per-record data-rule result from a remote HR service.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 评估活动查询服务
 */
public class ReviewActivityQueryService {

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService";
    private static final Log LOG = LogFactory.getLog(ReviewActivityQueryService.class);

    /**
     * Returns false both when the activity does not exist and for any status other than END or
     * STOP.
     */
    public boolean getReviewActivityEnd(Object activityId) {
        String activityStatus = getActivityStatus(activityId);
        if (null == activityStatus) {
            return false;
        }
        return ActivityStatusEnum.END.getCode().equals(activityStatus) || ActivityStatusEnum.STOP.getCode().equals(activityStatus);
    }

    public String getActivityStatus(Object activityId) {
        DynamicObject reviewActivity = getReviewActivity(activityId);
        if (reviewActivity == null) {
            return null;
        }
        return reviewActivity.getString("activitystatus");
    }

    /**
     * Expects an activity already loaded with its activitystatus field; no query is made.
     */
    public boolean getReviewActivityIng(DynamicObject activity) {
        String activityStatus = activity.getString("activitystatus");
        return ActivityStatusEnum.WAIT_START.getCode().equals(activityStatus) || ActivityStatusEnum.GOING.getCode().equals(activityStatus);
    }

    public boolean getReviewActivityEnd(DynamicObject reviewActivity) {
        String activityStatus = reviewActivity.getString("activitystatus");
        return ActivityStatusEnum.END.getCode().equals(activityStatus) || ActivityStatusEnum.STOP.getCode().equals(activityStatus);
    }

    public DynamicObject getReviewActivity(Object activityId) {
        // Only these fields are loaded, so callers can read nothing else from the result. A null
        // result means no activity has this id.
        return REVIEW_ACTIVITY_HELPER.queryOne("number,name,activitystatus,perscopefilter_tag,startdate,enddate," +
                        "description,collaboratornum,reviewtype,createorg,adminorgentry.adminorgvid,adminorgentry.includesub," +
                        "comprehensiveeval",
                new QFilter[]{new QFilter("id", "=", activityId)});
    }

    public DynamicObject[] queryReviewActivity() {
        // An empty filter array applies no condition, so every activity record is loaded.
        return REVIEW_ACTIVITY_HELPER.loadDynamicObjectArray(new QFilter[0]);
    }

    public DynamicObject[] queryReviewActivity(List<Long> idList) {
        QFilter idFilter = new QFilter("id", "in", idList);
        return REVIEW_ACTIVITY_HELPER.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    public int countReviewActivity() {
        return this.countReviewActivity(null);
    }

    public int countReviewActivity(QFilter[] filters) {
        return REVIEW_ACTIVITY_HELPER.count(REVIEW_ACTIVITY_HELPER.getEntityName(), filters);
    }

    public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit) {
        // ALGO_KEY tags the DataSet query with this class's name.
        return REVIEW_ACTIVITY_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }

    public boolean isExists(Object pk) {
        return REVIEW_ACTIVITY_HELPER.isExists(pk);
    }

    public DynamicObjectCollection listReviewActivity(List<Long> activityIds) {
        DynamicObjectCollection reviewActivities = new DynamicObjectCollection();
        int size = activityIds.size();
        // Up to 500000 ids go into one "in" query; larger lists are cut into chunks of that size.
        // For 1,200,000 ids, batch is 3, covering index ranges [0,500000), [500000,1000000) and
        // [1000000,1200000).
        int maxDBQuerySize = 500000;
        if (size <= maxDBQuerySize) {
            DynamicObject[] activities = queryReviewActivityById(activityIds);
            reviewActivities.addAll(Arrays.asList(activities));
            return reviewActivities;
        }
        int batch = size / maxDBQuerySize + 1;
        for (int i = 0; i < batch; i++) {
            int fromIndex = i * maxDBQuerySize;
            int toIndex = Math.min(i * maxDBQuerySize + maxDBQuerySize, size);
            List<Long> subActivityIds = activityIds.subList(fromIndex, toIndex);
            DynamicObject[] subReviewActivities = queryReviewActivityById(subActivityIds);
            reviewActivities.addAll(Arrays.asList(subReviewActivities));
        }
        return reviewActivities;
    }

    private DynamicObject[] queryReviewActivityById(List<Long> activityIds) {
        QFilter idFilter = new QFilter("id", "in", activityIds);
        // Besides the header fields, this loads the talent map entry, including its axis
        // dimensions and default flag.
        return REVIEW_ACTIVITY_HELPER.query("id,createorg,number,name,finishtime,activitystatus,reviewtype.number,reviewtype.name,talentmapentry,comprehensiveeval," +
                "talentmapentry.xaxisdim,talentmapentry.yaxisdim,talentmapentry.talentmapconfig_tag,talentmapentry.isdefaultmap", new QFilter[]{idFilter});
    }

    public DynamicObject[] getReviewObjectWithPerm(Object activityId) {
        PermissionExternalService permissionExternalService = new PermissionExternalService();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewobject");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        //查询当前用户有权限的人员档案组织
        HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject", "47150e89000000ac");
        QFilter talentFileOrgQF = null;
        // A user with all-org permission gets no organisation filter, so all of the activity's
        // review objects pass this stage.
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            talentFileOrgQF = new QFilter("talentfile.org", "in", hasPermOrgs);
        }
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(activityQF);
        if (talentFileOrgQF != null) {
            filters.add(talentFileOrgQF);
        }
        // Only these fields are selected; the id used below is read as the primary key.
        DynamicObject[] dynamicObjects = serviceHelper.query("employee,reviewstatus,reviewgroup,reviewactivity",
                filters.toArray(new QFilter[0]));

        List<Long> reviewObjectIdList = Arrays.stream(dynamicObjects)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        LOG.info("getReviewObjectWithPerm.reviewObject:{}", reviewObjectIdList);
        Map<Long, Boolean> dataPermResult = getDataPermResult(reviewObjectIdList);
        // A null or empty result from the remote service skips data-rule filtering and returns the
        // organisation-filtered objects unchanged.
        if (CollectionUtils.isEmpty(dataPermResult)) {
            return dynamicObjects;
        }
        //根据数据权限剔除无权限的评议对象
        return Arrays.stream(dynamicObjects)
                .filter(dy -> dataPermResult.get(dy.getLong("id")))
                .toArray(DynamicObject[]::new);
    }

    private Map<Long, Boolean> getDataPermResult(List<Long> pkValueList) {
        // Calls matchDataRule remotely for the current user on the review object entity, with the
        // same permission item, limited to the given ids. The returned map tells, for each id,
        // whether that record passes the data rule.
        Map<Long, Boolean> result = (Map<Long, Boolean>) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSDataPermissionService", "matchDataRule", new Object[]{RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", "oatr_reviewobject", "47150e89000000ac", new QFilter[]{new QFilter("id", "in", pkValueList)}, Maps.newHashMapWithExpectedSize(1)});
        LOG.info("getDataPermResult.param:{}   result:{}", pkValueList, result);
        return result;
    }
}
