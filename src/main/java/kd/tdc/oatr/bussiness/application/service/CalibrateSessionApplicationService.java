/*
 * Application-layer facade over calibration sessions: every method builds fresh domain or query
 * services on each call and delegates to them, so no state is kept between calls. beginCalibrate
 * and validateWaitStartTalentMap follow the same path: load the session, read its
 * reviewactivity.id and its talentmap value, then look up that activity's talent map config.
 * updateCalibrateSessionPersonNum recounts the online calibration records of each session and
 * writes the count back before saving.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 应用层-会议服务
 */
public class CalibrateSessionApplicationService {

    /**
     * 根据考核活动获取会议的结果分布图名称
     *
     * @param activityId 考核活动id
     * @return 会议与结果分布图名称的映射
     */
    public Map<String, String> getSessionTalentMapName(Long activityId) {
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        // Returns the domain service's map unchanged; keys are session names and values are talent
        // map names.
        return calibrateSessionService.getSessionTalentMapName(activityId);
    }

    /**
     * 开始校准
     *
     * @param sessionId 校准会议id
     * @return 开始校准的结果标识
     */
    public String beginCalibrate(Long sessionId) {
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        DynamicObject calibrateSession = calibrateSessionService.getCalibrateSession(sessionId);
        // The session must exist: the loaded object is dereferenced here without a null check.
        Long activityId = calibrateSession.getLong("reviewactivity.id");
        String talentMap = calibrateSession.getString("talentmap");
        // A session with no talent map returns the marker "talentMapEmpty" before the domain
        // service is called. Callers compare the returned string;
        // OnlineCalibrationApplicationService.beginCalibrate goes on only when it is "success".
        if (HRStringUtils.isEmpty(talentMap)) {
            return "talentMapEmpty";
        }

        // talentmap holds the map id as text, so it is parsed with Long.valueOf; a non-numeric
        // value throws NumberFormatException.
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(talentMap));
        return calibrateSessionService.beginCalibrate(sessionId, talentMapConfig);
    }

    /**
     * 完成校准
     *
     * @param sessionId 校准会议id
     */
    public void finishCalibrate(Long sessionId) {
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();
        calibrateSessionService.finishCalibrate(sessionId);
    }

    /**
     * 更新校准会议的分配人数
     *
     * @param calibrateIds 校准会议id
     */
    public void updateCalibrateSessionPersonNum(List<Long> calibrateIds) {
        OnlineCalibrationDomainService onlineCalibrationService = new OnlineCalibrationDomainService();
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();

        DynamicObject[] calibrateSessionObj = calibrateSessionService.listCalibrateSessionById(calibrateIds);
        DynamicObject[] onlineCalibrations = onlineCalibrationService.getOnlineCalibration(calibrateIds);
        if (ArrayUtils.isNotEmpty(onlineCalibrations)) {
            // Counts online calibration rows per session id. For example, three rows with
            // calibratesession 10 and one row with 11 give {10=3, 11=1}.
            Map<Long, Long> calibrateSessionIdPersonNumMap = Arrays.stream(onlineCalibrations)
                    .collect(Collectors.groupingBy(obj -> obj.getLong("calibratesession"), Collectors.counting()));
            for (DynamicObject calibrateObj : calibrateSessionObj) {
                long id = calibrateObj.getLong("id");
                Long personNum = calibrateSessionIdPersonNumMap.get(id);
                if (personNum != null) {
                    calibrateObj.set("calibratepersonnum", personNum);
                } else {
                    // A session with no remaining rows is reset to 0, so an old count is not left
                    // behind.
                    calibrateObj.set("calibratepersonnum", 0);
                }
            }
        } else {
            // No rows exist for any of the given ids, so every loaded session's count becomes 0.
            for (DynamicObject calibrateObj : calibrateSessionObj) {
                calibrateObj.set("calibratepersonnum", 0);
            }
        }
        // All loaded sessions are saved in one call, including those set to 0.
        calibrateSessionService.save(calibrateSessionObj);
    }

    /**
     * 待开始的校准会议是否满足配置结果分布图
     *
     * @param sessionId 校准会议id
     * @return true:满足，false:不满足
     */
    public boolean validateWaitStartTalentMap(long sessionId) {
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        CalibrateSessionService calibrateSessionService = new CalibrateSessionService();

        DynamicObject calibrateSession = calibrateSessionService.getCalibrateSession(sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // Only sessions still waiting to start are checked; a session in any other status passes
        // with true.
        if (!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            return true;
        }

        Long activityId = calibrateSession.getLong("reviewactivity.id");
        String talentMap = calibrateSession.getString("talentmap");
        // The check fails if no map id is set, if no config is found for the activity, or if the
        // config has no talentmapentry rows.
        if (HRStringUtils.isEmpty(talentMap)) {
            return false;
        }

        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, Long.valueOf(talentMap));
        if (HRObjectUtils.isEmpty(talentMapConfig)) {
            return false;
        }
        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        return !talentMapEntry.isEmpty();
    }
}
