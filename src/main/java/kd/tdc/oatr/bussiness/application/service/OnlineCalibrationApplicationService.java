/*
 * Application-layer service for online performance calibration. It writes calibrated positions,
 * talent pool rows and echelon rows from person cards back to the calibration records, and keeps
 * those records in step with a session's review objects. It also moves a session through begin and
 * finish, checks whether calibration may proceed, and builds each object's history from earlier
 * sessions on the same talent map. Begin and finish take the session id from the first record, so
 * every record passed in must belong to one session. Positions are stored as "number-name", while
 * card paths use "name(number)"; the two trans methods convert between the forms.
 */
package kd.tdc.oatr.bussiness.application.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 应用层-绩效校准服务
 */
public class OnlineCalibrationApplicationService {
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationApplicationService.class);

    /**
     * 更新绩效校准结果
     *
     * @param calSessionId      校准会议id
     * @param personCardInfoMap key为员工id，value为人员卡片信息
     * @return 更新成功返回success，无校准数据返回deleted
     */
    public String updateOnlineCalibrateResult(Long calSessionId, Map<String, PersonCardInfo> personCardInfoMap) {
        // Only records of this session whose employee is among the map's keys are loaded, so cards
        // for other employees are ignored.
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        QFilter sessionFilter = new QFilter("calibratesession.id", "=", calSessionId);
        // 用员工id过滤
        List<Long> empIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        // Map keys are employee ids held as strings; each key must parse as a long, or
        // Long.valueOf throws.
        personCardInfoMap.keySet().forEach(personId -> empIds.add(Long.valueOf(personId)));
        QFilter personFilter = new QFilter("employee.id", "in", empIds);

        DynamicObject[] onlineCalFromDB = calibrationDomainService.queryOnlineCalibrateInfo("id," +
                "employee," +
                "calibrateresult," +
                "calibratereason," +
                "reviewobject.id," +
                "reviewactivity.id," +
                "modifier," +
                "modifytime," +
                "topool_entry.talentpool," +
                "topool_entry.recommenduser," +
                "topool_entry.reason," +
                "toechelon_entry.echelontarget," +
                "toechelon_entry.echelonready," +
                "toechelon_entry.echelonreferrer," +
                "toechelon_entry.echelonsource," +
                "toechelon_entry.echelonreason", new QFilter[]{sessionFilter, personFilter});
        // When no matching record exists, the session's data has been removed, and the caller gets
        // "deleted" rather than an exception.
        if (onlineCalFromDB == null || onlineCalFromDB.length == 0) {
            return "deleted";
        }

        // 设置更新时间、更新人(当前用户)
        Date now = new Date();
        long currUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject onlineCalInfo : onlineCalFromDB) {
            // Each record is matched to its card by the employee id in string form, the same form
            // as the map keys. A record with no card is left unchanged and is not stamped, but it
            // is still passed to the update below.
            String empId = onlineCalInfo.getString("employee.id");
            PersonCardInfo personCardInfo = personCardInfoMap.get(empId);
            if (personCardInfo == null) {
                continue;
            }
            onlineCalInfo.set("modifier", currUserId);
            onlineCalInfo.set("modifytime", now);

            // 设置校准结果、原因
            CalibratePath calibratePath = personCardInfo.getCalibratePath();
            if (calibratePath != null) {
                String afterCalibratePath = calibratePath.getAfterCard();
                // Only cards marked as calibrated get a position; otherwise the result is cleared
                // to "". For example, an after path "Top(1)" is stored as "1-Top". A card without
                // a CalibratePath keeps its stored result and reason.
                String calibrateResult = personCardInfo.isCalibrated() ?
                        transCalibratePathToPosition(afterCalibratePath) : "";
                String calibrateReason = personCardInfo.getReason();

                onlineCalInfo.set("calibrateresult", calibrateResult);
                // A null or empty reason is stored as "".
                onlineCalInfo.set("calibratereason", HRStringUtils.isNotEmpty(calibrateReason) ? calibrateReason : "");
            }

            // 设置校准人才库信息
            DynamicObjectCollection recTalentPoolCol = onlineCalInfo.getDynamicObjectCollection("topool_entry");
            List<TalentPoolInfo> talentPools = personCardInfo.getTalentPools();
            // The entry is cleared before refilling so the record matches the card's list exactly;
            // a null or empty list leaves no talent pool rows.
            recTalentPoolCol.clear();
            if (!CollectionUtils.isEmpty(talentPools)) {
                talentPools.forEach(talentPool -> {
                    DynamicObject newTalentPool = recTalentPoolCol.addNew();
                    newTalentPool.set("talentpool", talentPool.getId());
                    newTalentPool.set("reason", talentPool.getReason());
                    newTalentPool.set("recommenduser", talentPool.getRecommendUserId());
                });
            }

            // 设置校准管理梯队信息
            DynamicObjectCollection echelonCol = onlineCalInfo.getDynamicObjectCollection("toechelon_entry");
            List<EchelonInfo> echelonInfos = personCardInfo.getEchelonInfos();
            // The echelon entry is replaced in full in the same way; the card's list alone decides
            // the rows kept.
            echelonCol.clear();
            if (!CollectionUtils.isEmpty(echelonInfos)) {
                echelonInfos.forEach(echelonInfo -> {
                    DynamicObject newEchelon = echelonCol.addNew();
                    newEchelon.set("echelontarget", echelonInfo.getTargetId());
                    newEchelon.set("echelonready", echelonInfo.getReadyId());
                    newEchelon.set("echelonreferrer", echelonInfo.getReferrerId());
                    newEchelon.set("echelonsource", echelonInfo.getSourceId());
                    newEchelon.set("echelonreason", echelonInfo.getReason());
                });
            }
        }

        // All loaded records are saved in one call, including those without a matching card.
        calibrationDomainService.updateOnlineCalibrateInfo(onlineCalFromDB);
        return "success";
    }

    /**
     * 同步绩效校准数据：评估对象为空时删除校准会议下的校准数据，否则按评估对象生成校准数据
     *
     * @param activityId        考核活动id
     * @param calibrateSessionId 绩效校准会议id
     * @param reviewObjIds      评估对象id
     * @param talentMapId       校准会议配置的结果分布图
     */
    public void syncOnlineCalibrationData(long activityId, long calibrateSessionId,
                                          List<Long> reviewObjIds, String talentMapId) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // An empty list deletes every calibration record of the session and generates nothing;
        // reviewObjIds must not be null.
        if (reviewObjIds.isEmpty()) {
            // 删除校准会议下的所有评估对象
            calibrationDomainService.deleteByCalibrateSessionId(calibrateSessionId);
            return;
        }
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        // The records for the given review objects are built by the domain service from the
        // activity, the session, the loaded review object data and the session's talent map.
        calibrationDomainService.generateOnlineCalibration(activityId, calibrateSessionId, reviewObjIds,
                reviewObjectData, talentMapId);
    }

    /**
     * 开始校准
     *
     * @param onlineCalibrationData 校准数据
     */
    public void beginCalibrate(List<DynamicObject> onlineCalibrationData) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();

        // An empty or null list does nothing, which also keeps get(0) below from failing.
        if (CollectionUtils.isEmpty(onlineCalibrationData)) {
            return;
        }

        // The session id comes from the first record, so the list is expected to hold the records
        // of one session only.
        long sessionId = onlineCalibrationData.get(0).getLong("calibratesession.id");
        // The session is started first. Any result other than "success", for example
        // "talentMapEmpty", stops here and leaves the records untouched.
        String beginCalibrate = sessionApplicationService.beginCalibrate(sessionId);
        if (!HRStringUtils.equals(beginCalibrate, "success")) {
            return;
        }

        // The session is read again after it has started, to get the talentmap key used for the
        // pre-calibration values.
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        String talentMap = calibrateSession.getString("talentmap");
        List<Long> reviewObjIds = onlineCalibrationData.stream()
                .map(onlineOriginalObj -> onlineOriginalObj.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(reviewObjIds);

        // The domain service gets the records, the map key and the records' review objects, and
        // sets the values the records hold before calibration.
        calibrationDomainService.updateOnlineCalibrateResultBefore(onlineCalibrationData,
                talentMap, reviewObjectData);
    }

    /**
     * 完成校准
     *
     * @param calibrateObjs 校准数据
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();

        if (CollectionUtils.isEmpty(calibrateObjs)) {
            return;
        }

        long sessionId = calibrateObjs.get(0).getLong("calibratesession.id");
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        // If the session no longer exists, nothing is finished and no result is written.
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            return;
        }

        String talentMapKey = calibrateSession.getString("talentmap");
        // The final result for each review object is its calibrated result if one is set,
        // otherwise its pre-calibration value. If two records share a review object id, the later
        // one wins; for example, records for object 7 with "2-A" and then "3-B" keep "3-B".
        Map<Long, String> calibrateResultMap = calibrateObjs.stream()
                .collect(Collectors.toMap(calibrateObj -> calibrateObj.getLong("reviewobject.id"),
                        calibrateObj -> {
                            String calibrateResult = calibrateObj.getString("calibrateresult");
                            return HRStringUtils.isNotEmpty(calibrateResult) ?
                                    calibrateResult : calibrateObj.getString("calibratebefore");
                        }, (val1, val2) -> val2));
        List<Long> reviewObjIds = new ArrayList<>(calibrateResultMap.keySet());

        // The order is: records are finished, then review object results are updated from the map
        // built above, and the session itself is finished last.
        calibrationDomainService.finishCalibrate(calibrateObjs);
        //更新评估对象的校准结果
        reviewApplicationService.updateCalibrateResult(reviewObjIds, calibrateResultMap, talentMapKey, sessionId);

        sessionApplicationService.finishCalibrate(sessionId);
    }

    /**
     * 记录协作业务数据
     *
     * @param activityId 考核活动id
     */
    public void recordCollaborationBusinessData(long activityId) {
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        reviewApplicationService.recordCollaborationBusinessData(activityId);
    }

    /**
     * 根据评估对象获取校准前的定位结果
     *
     * @param reviewObjectData 评估对象数据
     * @param talentMapKey     结果分布图key
     * @return 校准前定位结果
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String talentMapKey) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        return calibrationDomainService.getCalibrateResultBefore(reviewObjectData, talentMapKey);
    }

    /**
     * 验证校准条件
     *
     * @param activityId             考核活动id
     * @param sessionId              校准会议id
     * @param collaborationFlag      是否支持协作
     * @param requireCalibrateStatus 校准状态要求
     * @return 异常信息(如果是空说明符合条件无需提示)
     */
    public List<String> validateCalibrateCondition(long activityId, long sessionId, String collaborationFlag,
                                                   List<String> requireCalibrateStatus) {
        CalibrateSessionApplicationService sessionApplicationService = new CalibrateSessionApplicationService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        // Error codes are collected rather than thrown, and an empty list means every check
        // passed. A missing activity or session returns at once because later checks read it;
        // other failures add up.
        List<String> errorMsg = new ArrayList<>(10);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            errorMsg.add("activityEmptyError");
            return errorMsg;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        // An activity that is not in progress adds an error, but the remaining checks still run.
        if (!HRStringUtils.equals(ActivityStatusEnum.GOING.getCode(), activityStatus)) {
            errorMsg.add("activityStatusError");
        }

        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        if (HRObjectUtils.isEmpty(calibrateSession)) {
            errorMsg.add("sessionEmptyError");
            return errorMsg;
        }

        // This fetches the session again and passes any session not waiting to start; a waiting
        // session needs a map config with entries.
        boolean isMapExists = sessionApplicationService.validateWaitStartTalentMap(sessionId);
        if (!isMapExists) {
            errorMsg.add("talentMapError");
        }

        // The organizer check runs only when the flag equals "1". The current user's id must be
        // among the organizers' base data ids, and a session without organizers fails at once.
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            // 支持协作时校验当前用户是否是组织人员
            DynamicObjectCollection organizers = calibrateSession.getDynamicObjectCollection("organizers");
            if (CollectionUtils.isEmpty(organizers)) {
                errorMsg.add("organizerError");
                return errorMsg;
            }

            List<Long> organizerIds = organizers.stream()
                    .map(organizer -> organizer.getLong("fbasedataid_id"))
                    .collect(Collectors.toList());
            long currUserId = RequestContext.get().getCurrUserId();
            if (!organizerIds.contains(currUserId)) {
                errorMsg.add("organizerError");
            }
        }

        String curCalibrateStatus = calibrateSession.getString("calibratestatus");
        // requireCalibrateStatus lists the status codes allowed for the operation; the session's
        // current code must be one of them.
        if (!requireCalibrateStatus.contains(curCalibrateStatus)) {
            errorMsg.add("calibrateStatusError");
        }
        return errorMsg;
    }

    /**
     * Delegates straight to the domain query with the given property list and filters.
     */
    public DynamicObject[] queryOnlineCalibrate(String props, QFilter[] filters) {
        OnlineCalibrationDomainService calibrationDomainService = new OnlineCalibrationDomainService();
        return calibrationDomainService.queryOnlineCalibrateInfo(props, filters);
    }

    /**
     * 人才地图路径转坐标:
     * 人才地图路径格式为格子名称+括号(格子编号)，需要转换成格子编号+横线+格子名称
     *
     * @param calibratePath 人才地图路径，例：绩效拉升至最优秀(1)
     * @return 转换后的定位结果，例：1-绩效拉升至最优秀
     */
    public String transCalibratePathToPosition(String calibratePath) {
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }

        calibratePath = calibratePath.trim();
        // Splits on both brackets: "Top(1)" gives ["Top", "1"], so the last element is the grid
        // number. Text with no brackets gives one element and returns "".
        String[] split = calibratePath.split("[()]");
        if (split.length < 2) {
            return "";
        }

        String gridNumber = split[split.length - 1];
        // The name is everything before the number and its two brackets. For "Top(1)", 6 - 1 - 2 =
        // 3 gives "Top", and the result is "1-Top".
        String gridName = calibratePath.substring(0, calibratePath.length() - gridNumber.length() - 2);
        return MessageFormat.format("{0}-{1}", gridNumber, gridName);
    }

    /**
     * 人才地图坐标转路径:
     * 定位结果格式为格子编号+横线+格子名称，需要转换成格子名称+括号(格子编号)
     *
     * @param calibratePosition 定位结果，例：1-绩效待提升
     * @return 定位结果路径：绩效待提升(1)
     */
    public String transCalibratePositionToPath(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }

        calibratePosition = calibratePosition.trim();
        // Only the first part is taken as the number, and the name is everything after the first
        // hyphen. So "1-A-B" gives number "1", name "A-B" and path "A-B(1)". "1-" splits into one
        // part and returns "".
        String[] split = calibratePosition.split("-");
        if (split.length < 2) {
            return "";
        }

        String gridNumber = split[0];
        String gridName = calibratePosition.substring(gridNumber.length() + 1);
        return MessageFormat.format("{0}({1})", gridName, gridNumber);
    }

    /**
     * 查询历史校准信息
     *
     * @param sessionId    校准会议id
     * @param talentMapId  结果分布图id
     * @param reviewObjIds 评估对象IDs
     * @return key为评估对象id，value为按会议修改时间倒序的历史校准信息
     */
    public Map<Long, List<Map<String, String>>> queryCalibrationHistory(long sessionId, String talentMapId,
                                                                        List<Long> reviewObjIds) {
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        OnlineCalibrationQueryService calibrationQueryService = new OnlineCalibrationQueryService();

        // 获取此校准会议的修改时间
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(sessionId);
        // The current session's modifytime is the cutoff. If it is null, no other session
        // qualifies and the history comes out empty.
        Date modifyTime = calibrateSession.getDate("modifytime");

        // 获取同结果分布图中早于当前会议的其他校准会议ID
        DynamicObject[] sessionDys = calSessionQueryService.listCalibrateSessionByTalentMap(talentMapId);
        // Keeps other sessions on the same talent map that were modified strictly before the
        // cutoff; sessions with no modifytime are left out.
        List<Long> sessionObjIds = Arrays.stream(sessionDys)
                .filter(sessionObj -> {
                    Date time = sessionObj.getDate("modifytime");
                    boolean isBefore = false;
                    if (time != null && modifyTime != null) {
                        isBefore = time.before(modifyTime);
                    }
                    boolean isNotCurrentSession = sessionObj.getLong("id") != sessionId;
                    return isNotCurrentSession && isBefore;
                })
                .map(sessionObj -> sessionObj.getLong("id"))
                .collect(Collectors.toList());

        // 获取这些校准会议中该评估对象的校准信息
        DynamicObject[] onlineCalibrationObjs = calibrationQueryService
                .listOnlineCalibrationByReviewObject(reviewObjIds, sessionObjIds);

        // 根据修改时间进行大到小排序
        List<DynamicObject> onlineCalibrationObjList = Arrays.asList(onlineCalibrationObjs);
        // Arrays.asList is backed by the array, so the sort works in place. Newest session time
        // comes first, and null records or records without a session time sort ahead of dated
        // ones.
        onlineCalibrationObjList.sort((first, second) -> {
            if (first == null && second == null) {
                return 0;
            } else if (first == null) {
                return -1;
            } else if (second == null) {
                return 1;
            }

            Date date1 = first.getDate("calibratesession.modifytime");
            Date date2 = second.getDate("calibratesession.modifytime");
            if (date1 == null && date2 == null) {
                return 0;
            } else if (date1 == null) {
                return -1;
            } else if (date2 == null) {
                return 1;
            }

            if (date1.after(date2)) {
                return -1;
            } else if (date2.after(date1)) {
                return 1;
            } else {
                return 0;
            }
        });

        // 组装全部校准信息给前端
        Map<Long, List<Map<String, String>>> calibrationHistoryData = new HashMap<>(reviewObjIds.size());
        // Records are grouped in sorted order, so each object's list stays newest first. Objects
        // with no earlier record are absent from the map rather than mapped to an empty list.
        for (DynamicObject onlineCalibrationObj : onlineCalibrationObjList) {
            Long reviewObjId = onlineCalibrationObj.getLong("reviewobject.id");

            List<Map<String, String>> hisDataList = calibrationHistoryData.get(reviewObjId);
            if (hisDataList == null) {
                hisDataList = new ArrayList<>(10);
            }

            // Each history entry carries the session name, the value before calibration, the
            // calibrated result and the reason; a missing value is stored as the string the record
            // returns.
            Map<String, String> hisDataMap = new HashMap<>(5);
            String sessionName = onlineCalibrationObj.getString("calibratesession.name");
            String beforeCalibrate = onlineCalibrationObj.getString("calibratebefore");
            String calibrateResult = onlineCalibrationObj.getString("calibrateresult");
            String calibrateReason = onlineCalibrationObj.getString("calibratereason");
            hisDataMap.put("sessionName", sessionName);
            hisDataMap.put("beforeCalibrate", beforeCalibrate);
            hisDataMap.put("calibrateResult", calibrateResult);
            hisDataMap.put("calibrateReason", calibrateReason);

            hisDataList.add(hisDataMap);
            calibrationHistoryData.put(reviewObjId, hisDataList);
        }
        return calibrationHistoryData;
    }
}
