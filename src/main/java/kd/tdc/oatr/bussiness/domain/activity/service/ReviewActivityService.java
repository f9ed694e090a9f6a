/*
 * Rebuilds and stores a per-activity admin-organisation tree from the review objects that have
 * joined each review activity, and wraps simple reads, saves and the person-count update on the
 * review activity entity. For each activity, the code collects the distinct admin-org boids of its
 * review objects and looks up their structure long numbers. It splits those numbers into every
 * ancestor code, loads the matching org and structure records, and counts review objects per node.
 * The resulting infos become tree entity objects with fresh ids. saveReviewObjAdminorgTree then
 * deletes the activities' old tree rows before saving the new ones, so callers must pass the full
 * activity id list being rebuilt.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.oatr.bussiness.application.ext.AdminOrgQueryService;
import kd.tdc.oatr.common.bo.ReviewActivityAdminOrgTreeInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 评审活动
 */
public class ReviewActivityService {

    private final static Log LOG = LogFactory.getLog(ReviewActivityService.class);

    /**
     * Static helper bound to the review activity entity and shared by every instance and static
     * method here.
     */
    private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    public DynamicObject queryOne(String selectProps, Object pkId) {
        return REVIEW_ACTIVITY_HELPER.queryOne(selectProps, pkId);
    }

    /**
     * 获取评审活动对象
     *
     * @param activityPk 评审活动pk
     * @return 评审活动对象
     */
    public DynamicObject getReviewActivity(Object activityPk) {
        // The selected properties include the admin-org entry sub-fields, so callers can read
        // adminorgvid and includesub per entry row without a second query.
        return REVIEW_ACTIVITY_HELPER.queryOne(
                "activitytemplate,reviewplan,perscopefilter_tag,activitystatus,talentmapentry,createorg"
                        + ",adminorgentry.adminorgvid,adminorgentry.includesub",
                activityPk);
    }

    /**
     * 评审活动保存
     *
     * @param objects 评审活动对象
     */
    public void save(DynamicObject[] objects) {
        REVIEW_ACTIVITY_HELPER.save(objects);
    }

    /**
     * 保存评审对象行政组织集合
     *
     * @param reviewactivityIds 评审活动id集合
     */
    public void saveReviewObjAdminorgTree(List<Long> reviewactivityIds) {
        // 1、查询评审对象行政组织集合
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // 查询已加入评审的评审对象行政组织集合
        ReviewActivityAdminOrgService reviewActivityAdminOrgService = new ReviewActivityAdminOrgService();
        // One query fetches joined review objects for all the activity ids; each per-activity call
        // below filters this shared array by activity id.
        DynamicObject[] reviewObjs = reviewObjectService.getJoinedReviewObjectsByActivityIds(reviewactivityIds);
        // A null result returns before the delete, so existing tree rows stay as they are; an
        // empty array is not caught here and goes on to delete and save.
        if (reviewObjs == null) {
            return;
        }
        LOG.info("===saveReviewObjAdminorgTree===,reviewactivityIds = {} ,reviewObjs.size = {}",
                reviewactivityIds, reviewObjs.length);
        // 2、获取评审活动树
        List<ReviewActivityAdminOrgTreeInfo> allReviewActivityAdminOrgTreeInfos =
                new ArrayList<>(16);
        // Infos from every activity are appended into one list, so a single batch of ids and one
        // save cover all activities.
        for (Long reviewactivityId : reviewactivityIds) {
            List<ReviewActivityAdminOrgTreeInfo> activityAdminOrgTreeInfos =
                    getActAdminOrgTreeInfo(reviewactivityId, reviewObjs);
            allReviewActivityAdminOrgTreeInfos.addAll(activityAdminOrgTreeInfos);
        }
        // 3、通过评审活动树info获取评审活动行政组织树集合
        List<DynamicObject> reviewObjAdminorgTreeDOs =
                generatorNotReviewActOrgTreeObject(allReviewActivityAdminOrgTreeInfos);
        LOG.info("===saveReviewObjAdminorgTree->reviewObjAdminorgTreeDOs.size===：{}",
                reviewObjAdminorgTreeDOs.size());
        // 4、保存评审活动行政组织树
        // 4.1、删除旧的评审活动行政组织树
        reviewActivityAdminOrgService.delete(reviewactivityIds);
        // 4.2、保存新的评审活动行政组织树
        reviewActivityAdminOrgService.save(reviewObjAdminorgTreeDOs);
    }

    /**
     * 生成评审活动行政组织树对象
     *
     * @param allReviewActivityAdminOrgTreeInfos 评审活动行政组织树info集合
     * @return 评审活动行政组织树对象
     */
    public List<DynamicObject> generatorNotReviewActOrgTreeObject(
            List<ReviewActivityAdminOrgTreeInfo> allReviewActivityAdminOrgTreeInfos) {
        ReviewActivityAdminOrgService reviewActivityAdminOrgService = new ReviewActivityAdminOrgService();
        // One blank object is made per info, and ids are generated in the same count. Object i, id
        // i and info i are paired purely by position, so the list sizes must match.
        List<DynamicObject> emptyReviewActOrgTreeObjects =
                reviewActivityAdminOrgService.generatorEmptyObjs(allReviewActivityAdminOrgTreeInfos.size());
        // 批量生成主键ID
        long[] reviewActOrgTreeIds = ORM.create().genLongIds("oatr_revactadmorgtree",
                emptyReviewActOrgTreeObjects.size());
        // The index i walks the info list and the id array in step with the for-each over the
        // blank objects.
        int i = 0;
        for (DynamicObject emptyReviewActOrgTreeObject : emptyReviewActOrgTreeObjects) {
            emptyReviewActOrgTreeObject.set("id", reviewActOrgTreeIds[i]);
            emptyReviewActOrgTreeObject.set("status", ObjectStatusEnum.UN_IN.getCode());
            emptyReviewActOrgTreeObject.set("enable", "1");
            emptyReviewActOrgTreeObject.set("reviewactivity",
                    allReviewActivityAdminOrgTreeInfos.get(i).getReviewActivityFid());
            emptyReviewActOrgTreeObject.set("adminorgboid",
                    allReviewActivityAdminOrgTreeInfos.get(i).getAdminorgBoId());
            // The org name and org fid are written only when the activity status is "C" or "D";
            // for any other status these two fields keep the blank object's values.
            if (allReviewActivityAdminOrgTreeInfos.get(i)
                    .getActivitystatus().equals(ActivityStatusEnum.END.getCode())
                    || allReviewActivityAdminOrgTreeInfos.get(i)
                    .getActivitystatus().equals(ActivityStatusEnum.STOP.getCode())) {
                emptyReviewActOrgTreeObject.set("adminorname",
                        allReviewActivityAdminOrgTreeInfos.get(i).getAdminorName());
                emptyReviewActOrgTreeObject.set("adminorgfid",
                        allReviewActivityAdminOrgTreeInfos.get(i).getAdminorgFid());
            }
            emptyReviewActOrgTreeObject.set("adminstructfid",
                    allReviewActivityAdminOrgTreeInfos.get(i).getAdminstructFid());
            emptyReviewActOrgTreeObject.set("admstructlongnum",
                    allReviewActivityAdminOrgTreeInfos.get(i).getAdminstructLongNumber());
            emptyReviewActOrgTreeObject.set("ishavereviewobjec",
                    allReviewActivityAdminOrgTreeInfos.get(i).isHaveReviewObjec());
            emptyReviewActOrgTreeObject.set("reviewobjectsum",
                    allReviewActivityAdminOrgTreeInfos.get(i).getReviewObjectSum());
            i += 1;
        }
        return emptyReviewActOrgTreeObjects;
    }

    /**
     * 获取评审活动状态
     *
     * @param reviewObjs 评审对象
     * @return 评审活动状态
     */
    public static String getActStatus(DynamicObject[] reviewObjs) {
        // Takes the status from the first element only, through the reviewactivity reference. A
        // null or empty array yields an empty string.
        String actStatus = "";
        if (reviewObjs != null && reviewObjs.length > 0) {
            actStatus = reviewObjs[0].getString("reviewactivity.activitystatus");
        }
        return actStatus;
    }

    /**
     * 根据评审活动id 和评审对象获取 评审活动行政组织树
     *
     * @param reviewActivityId 评审活动id
     * @param reviewObjs       评审对象集合
     * @return 评审活动行政组织树
     */
    public static List<ReviewActivityAdminOrgTreeInfo> getActAdminOrgTreeInfo(Long reviewActivityId,
                                                                              DynamicObject[] reviewObjs) {
        // Builds one info per org node that covers this activity's review objects and all their
        // ancestors. For example, objects in org B with long number "A!B" produce nodes for A and
        // B, and only B is counted.
        LOG.info("===getActAdminOrgTreeInfo===,reviewActivityId = {} ,reviewObjs.size = {}",
                reviewActivityId, reviewObjs.length);
        List<ReviewActivityAdminOrgTreeInfo> actAdminOrgTreeInfos = new ArrayList<>(16);
        // 1、获取评审对象中的行政组织信息的boId集合
        List<Long> revObjsAdmOrgBoIds = reviewObjsAdminOrgBoIds(reviewActivityId, reviewObjs);
        LOG.info("===getActAdminOrgTreeInfo->reviewObjsAdminOrgFids===,revObjsAdmOrgBoIds = {}",
                revObjsAdmOrgBoIds);
        // 2、获取到 boId 对应的 structlongnumber 集合
        List<String> admOrgLongNumbers = getAdmOrgLongNumber(revObjsAdmOrgBoIds);
        LOG.info("===getActAdminOrgTreeInfo->getAdmOrgLongNumber===,admOrgLongNumbers = {}",
                admOrgLongNumbers);
        // 3、把 admOrgLongNumbers 取长码然后去重
        List<String> allAdmOrgLongNumbers = getAllAdmOrgNumber(admOrgLongNumbers);
        LOG.info("===getActAdminOrgTreeInfo->allAdmOrgLongNumbers===,allAdmOrgLongNumbers = {}",
                allAdmOrgLongNumbers);
        // 4、获取评审对象树
        List<Long> allAdmOrgBoId = new ArrayList<>(16);
        // The status comes from the first review object of this activity; every node built in
        // this call gets that same value.
        String reviewActivityStatus = getActStatus(Arrays.stream(reviewObjs)
                .filter(reviewObj -> reviewObj.getDynamicObject("reviewactivity").getLong("id") == reviewActivityId)
                .toArray(DynamicObject[]::new));
        // Long numbers are turned back into org records; each record's boid, sourcevid and name
        // seed a node, and its boid is kept for the structure lookup.
        DynamicObject[] actAdmOrgDOs = AdminOrgQueryService.getAdminorgInfos(allAdmOrgLongNumbers);
        for (DynamicObject actAdmOrgDO : actAdmOrgDOs) {
            ReviewActivityAdminOrgTreeInfo actAdminOrgTree = new ReviewActivityAdminOrgTreeInfo();
            actAdminOrgTree.setReviewActivityFid(reviewActivityId);
            actAdminOrgTree.setAdminorgBoId(actAdmOrgDO.getLong("boid"));
            actAdminOrgTree.setAdminorgFid(actAdmOrgDO.getLong("sourcevid"));
            actAdminOrgTree.setAdminorName(actAdmOrgDO.getString("name"));
            actAdminOrgTree.setActivitystatus(reviewActivityStatus);
            actAdminOrgTreeInfos.add(actAdminOrgTree);
            allAdmOrgBoId.add(actAdmOrgDO.getLong("boid"));
        }
        // 5、填充行政组织结构信息
        DynamicObject[] actAdmStructDOs = AdminOrgQueryService.getAdminstructInfos(allAdmOrgBoId);
        // Structure records are matched to nodes by boid. Every node with that boid gets the
        // structure fid and long number, and a node with no matching record keeps its defaults.
        for (DynamicObject actAdmStructDO : actAdmStructDOs) {
            Long adminorgBoId = actAdmStructDO.getLong("boid");
            Long actAdmStrucFid = actAdmStructDO.getLong("sourcevid");
            String actAdmStrucLongNumber = actAdmStructDO.getString("structlongnumber");
            for (ReviewActivityAdminOrgTreeInfo actAdminOrgTree : actAdminOrgTreeInfos) {
                if (adminorgBoId.equals(actAdminOrgTree.getAdminorgBoId())) {
                    actAdminOrgTree.setAdminstructFid(actAdmStrucFid);
                    actAdminOrgTree.setAdminstructLongNumber(actAdmStrucLongNumber);
                }
            }
        }
        // 6、统计各行政组织下的评审对象数量
        for (DynamicObject reviewObj : reviewObjs) {
            // Only objects of this activity are counted. An object adds one to the node whose boid
            // equals its own org's boid, so two objects in org B give B two more than its starting
            // sum, and ancestor A is unchanged.
            if (reviewObj.getDynamicObject("reviewactivity").getLong("id") == reviewActivityId) {
                DynamicObject adminOrg = reviewObj.getDynamicObject("adminorg");
                if (adminOrg != null) {
                    Long adminOrgBoId = adminOrg.getLong("boid");
                    for (ReviewActivityAdminOrgTreeInfo actAdminOrgTree : actAdminOrgTreeInfos) {
                        if (actAdminOrgTree.getAdminorgBoId().equals(adminOrgBoId)) {
                            actAdminOrgTree.setHaveReviewObjec(true);
                            actAdminOrgTree.setReviewObjectSum(actAdminOrgTree.getReviewObjectSum() + 1);
                        }
                    }
                }
            }

        }
        return actAdminOrgTreeInfos;
    }

    /**
     * 获取评审对象行政组织boId集合--`boid`已加入评审的行政组织的 boid
     *
     * @param reviewActivityId 评审活动id
     * @param reviewObjs       评审对象集合
     * @return 评审对象行政组织
     */
    public static List<Long> reviewObjsAdminOrgBoIds(Long reviewActivityId, DynamicObject[] reviewObjs) {
        // Returns the distinct boids, in first-seen order, of the admin orgs of this activity's
        // review objects; objects without an admin org are skipped.
        List<Long> adminOrgBoIds = new ArrayList<>(reviewObjs.length);
        for (DynamicObject reviewObj : reviewObjs) {
            if (reviewObj.getDynamicObject("reviewactivity").getLong("id") == reviewActivityId) {
                DynamicObject adminOrg = reviewObj.getDynamicObject("adminorg");
                if (adminOrg != null) {
                    Long adminOrgBoid = adminOrg.getLong("boid");
                    // A linear contains check removes duplicates, so the cost grows with the
                    // square of the distinct org count.
                    if (!adminOrgBoIds.contains(adminOrgBoid)) {
                        adminOrgBoIds.add(adminOrgBoid);
                    }
                }
            }
        }
        return adminOrgBoIds;
    }

    /**
     * 获取行政组织长编码
     *
     * @param revObjsAdmOrgBoIds 行政组织boId集合
     * @return 行政组织长编码
     */
    public static List<String> getAdmOrgLongNumber(List<Long> revObjsAdmOrgBoIds) {
        // Returns one structure long number per structure record found; a null lookup result gives
        // an empty list.
        List<String> admOrgLongNumbers = new ArrayList<>(revObjsAdmOrgBoIds.size());
        DynamicObject[] adminstructInfos = AdminOrgQueryService.getAdminstructInfos(revObjsAdmOrgBoIds);
        if (adminstructInfos != null) {
            for (DynamicObject adminstruct : adminstructInfos) {
                admOrgLongNumbers.add(adminstruct.getString("structlongnumber"));
            }
        }
        return admOrgLongNumbers;
    }

    /**
     * 获取所有行政组织长编码
     *
     * @param admOrgLongNumbers 行政组织长编码集合
     * @return 所有行政组织长编码
     */
    public static List<String> getAllAdmOrgNumber(List<String> admOrgLongNumbers) {
        List<String> allAdmOrgNumber = new ArrayList<>(admOrgLongNumbers.size());
        for (String admOrgLongNumber : admOrgLongNumbers) {
            // Each long number is split on "!" into its codes. For example, ["A!B!C", "A!B!D"]
            // gives ["A", "B", "C", "D"], so every ancestor appears once, in first-seen order.
            String[] numbers = admOrgLongNumber.split("!");
            for (String number : numbers) {
                if (!allAdmOrgNumber.contains(number)) {
                    allAdmOrgNumber.add(number);
                }
            }
        }
        return allAdmOrgNumber;
    }

    /**
     * 根据评审活动id，更新评审活动人数
     *
     * @param activityId 评审活动id
     * @param personNum  评审人数
     */
    public void updateReviewActivityPersonNum(long activityId, int personNum) {
        // A missing or empty activity record makes this a no-op.
        DynamicObject activityObj = REVIEW_ACTIVITY_HELPER.queryOne("reviewpernum", activityId);
        if (!HRObjectUtils.isEmpty(activityObj)) {
            int reviewPerNum = activityObj.getInt("reviewpernum");
            // When the stored count already equals personNum, the save is skipped.
            if (reviewPerNum == personNum) {
                return;
            }
            activityObj.set("reviewpernum", personNum);
            REVIEW_ACTIVITY_HELPER.saveOne(activityObj);
        }
    }

}
