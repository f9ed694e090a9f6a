/*
 * Saves and reads the same "oatr_calibratesession" entity and moves a session's status from
 * WAIT_START to GOING to END. beginCalibrate copies the first talent map entry's axis dimensions,
 * per-card dimensions and config tag onto a waiting session and marks it GOING. finishCalibrate
 * moves a GOING session to END. Both stamp modifier and modifytime from the current request user,
 * so finishCalibrate only has an effect after beginCalibrate has succeeded.
 * getSessionTalentMapName builds "x+y" display names from the axes that were copied onto GOING or
 * END sessions.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class CalibrateSessionService {


    private static final Log LOG = LogFactory.getLog(CalibrateSessionService.class);

    private static final HRBaseServiceHelper SERVICE_HELPER;

    static {
        SERVICE_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    }

    /**
     * 保存校准会议
     *
     * @param listCalibrateSession 校准会议
     */
    public void saveCalibrateSession(DynamicObject[] listCalibrateSession) {
        // A null or empty array returns without saving, unlike save(), which passes its input
        // straight to the helper.
        if (HRArrayUtils.isEmpty(listCalibrateSession)) {
            return;
        }
        SERVICE_HELPER.save(listCalibrateSession);
    }

    public DynamicObject getCalibrateSession(Object id){
        // Selects only the status, the review activity id and the talent map for the one matching
        // id.
        return SERVICE_HELPER.queryOriginalOne("calibratestatus,reviewactivity.id,talentmap", new QFilter("id", QCP.equals, id));
    }

    /**
     * 根据活动id及追结果的人才地图id列表，查询出符合条件的待开始的校准会议
     *
     * @param activityId         活动Id
     * @param dbTalentMapEntryId 人才地图id列表
     * @return 校准会议集合
     */
    public DynamicObject[] listCalibrateSessionByActivityId(long activityId, List<Long> dbTalentMapEntryId) {
        // All three filters are ANDed.
        QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);
        QFilter statusFilter = new QFilter("calibratestatus", QCP.equals, CalibrateSessionStatusEnum.WAIT_START.getCode());
        // The ids become decimal strings for the talentmap filter, the same way talentmap is
        // matched against a String in CalibrateSessionQueryService. A null list throws here.
        List<String> stringTalentMapIds = dbTalentMapEntryId.stream().map(String::valueOf).collect(Collectors.toList());
        QFilter talentMap = new QFilter("talentmap", QCP.in, stringTalentMapIds);
        return SERVICE_HELPER.query("calibratestatus,talentmap", new QFilter[]{statusFilter, activityFilter, talentMap});
    }

    /**
     * 根据主键id列表，查询校准会议
     *
     * @param ids 主键id列表
     * @return 动态对象数组
     */
    public DynamicObject[] listCalibrateSessionById(Collection<Long> ids) {
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        // Returns only the id and calibratepersonnum of each matching session.
        return SERVICE_HELPER.query("id,calibratepersonnum", new QFilter[]{idFilter});
    }


    /**
     * 保存会议
     *
     * @param dynamicObjects 会议
     */
    public void save(DynamicObject[] dynamicObjects) {
        // There is no empty check here; the array goes straight to the helper.
        SERVICE_HELPER.save(dynamicObjects);
    }

    /**
     * 获取人才地图名称
     *
     * @param activityId 活动id
     */
    public Map<String, String> getSessionTalentMapName(Long activityId) {
        LOG.info("CalibrateSessionService.getSessionTalentMapName: the param activityId is {}", activityId);
        QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);
        // Only GOING and END sessions are included, because those are the states beginCalibrate
        // leaves a session in after copying the axis dimensions onto it.
        String[] status = new String[]{CalibrateSessionStatusEnum.GOING.getCode(), CalibrateSessionStatusEnum.END.getCode()};
        QFilter statusFilter = new QFilter("calibratestatus", QCP.in, Arrays.asList(status));
        DynamicObject[] calibrateSessions = SERVICE_HELPER.query("talentmap,calibratestatus,xaxisdim,yaxisdim", new QFilter[]{statusFilter, activityFilter});
        Map<String, String> talentMapNameMap = Maps.newHashMapWithExpectedSize(calibrateSessions.length);
        for (DynamicObject calibrateSession : calibrateSessions) {
            String talentMapId = calibrateSession.getString("talentmap");
            // Sessions with no talent map are skipped.
            if (HRStringUtils.isEmpty(talentMapId)) {
                continue;
            }
            String xAxisDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("yaxisdim"));
            // Both axis names must be non-empty. For example, x "Performance" and y "Potential"
            // give "Performance+Potential". The key is the session id as a string, not the talent
            // map id.
            if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                String mapName = MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName);
                long sessionId = calibrateSession.getLong("id");
                talentMapNameMap.put(String.valueOf(sessionId), mapName);
            }
        }
        LOG.info("CalibrateSessionService.getSessionTalentMapName: the result is {}", talentMapNameMap);
        return talentMapNameMap;
    }

    public String beginCalibrate(Long sessionId, DynamicObject talentMapConfig) {
        // A null or empty config, or a config with no entries, returns "talentMapEmpty" before any
        // database access.
        if (HRObjectUtils.isEmpty(talentMapConfig)) {
            LOG.error("CalibrateSessionService.beginCalibrate: param sessionId is {}, talent map is empty", sessionId);
            return "talentMapEmpty";
        }
        DynamicObjectCollection talentMapEntry = talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()) {
            LOG.error("CalibrateSessionService.beginCalibrate: param sessionId is {}, talent map is empty", sessionId);
            return "talentMapEmpty";
        }
        // Only the first talent map entry is used; any later entries are ignored.
        DynamicObject mapEntry = talentMapEntry.get(0);
        String mapConfigData = mapEntry.getString("talentmapconfig_tag");
        Long xAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("xaxisdim"));
        Long yAxisDimId = HRDyObjectPropUtil.getId(mapEntry.getDynamicObject("yaxisdim"));
        DynamicObjectCollection perCardDims = mapEntry.getDynamicObjectCollection("percarddim");
        // Takes the referenced dimension id from each percarddim row through its fbasedataid_id
        // property.
        List<Long> perCardDimIds = perCardDims.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 更新校准会议状态，并把使用到的地图配置数据保存到会议中
        DynamicObject calibrateSession = SERVICE_HELPER.queryOne("calibratestatus,xaxisdim,yaxisdim,percarddim," +
                "talentmapconfig_tag,modifier,modifytime", sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // Only a WAIT_START session changes state. Any other status returns "fail" with nothing
        // saved, so calling this twice on one session copies the config only once.
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            calibrateSession.set("modifier", currUserId);
            calibrateSession.set("modifytime", now);
            calibrateSession.set("calibratestatus", CalibrateSessionStatusEnum.GOING.getCode());
            calibrateSession.set("xaxisdim", xAxisDimId);
            calibrateSession.set("yaxisdim", yAxisDimId);
            // The dimension rows are appended with addNew; rows already on the session are not
            // removed first.
            DynamicObjectCollection perCardDim = calibrateSession.getDynamicObjectCollection("percarddim");
            for (Long perCardDimId : perCardDimIds) {
                DynamicObject perCardDimObj = perCardDim.addNew();
                perCardDimObj.set("fbasedataid", perCardDimId);
            }
            calibrateSession.set("talentmapconfig_tag", mapConfigData);
            // One saveOne call stores the new status, the modifier stamps and the copied map
            // config together.
            SERVICE_HELPER.saveOne(calibrateSession);
            LOG.info("CalibrateSessionService.beginCalibrate: sessionId is {}, beginCalibrate success", sessionId);
            return "success";
        } else {
            return "fail";
        }
    }

    public void finishCalibrate(Long sessionId) {
        // Nothing signals the outcome: a session that is not GOING is left untouched and no value
        // is returned.
        DynamicObject calibrateSession = SERVICE_HELPER.queryOne("calibratestatus,modifier,modifytime", sessionId);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())) {
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            calibrateSession.set("modifier", currUserId);
            calibrateSession.set("modifytime", now);
            calibrateSession.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
            SERVICE_HELPER.saveOne(calibrateSession);
            LOG.info("CalibrateSessionService.beginCalibrate: sessionId is {}, finishCalibrate success", sessionId);
        }
    }

}
