/*
 * Backs the online calibration form. It reads the activityId and calSessionId the form was opened
 * with, checks whether the session may be edited, screens each person's pending calibration card,
 * saves the cards that pass and shows per-person failures. A caller is expected to run
 * validateCalibrate and showCalibrateErrorMsg first. It then runs validateCalibratePerson to strip
 * failing people from the pending map, updateCalibrationInfo with what is left, and
 * showValidateResult for the people stripped out. Saving writes echelon results, talent pool
 * recommendations and the online calibration rows inside one transaction, then records
 * collaboration data, while setReviewActivityInfo separately fills the header labels from the same
 * two ids.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusStyleEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * @description 在线校准
 */
public class OnlineCalibrationFormService {

    /**
     * Logs saving failures and pool-sync lookups that find no rows.
     */
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationFormService.class);

    /**
     * 保存校准结果前的校验
     */
    public List<String> validateCalibrate(AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        Object activityIdObj = showParameter.getCustomParam("activityId");
        // Both ids are required; if either custom param is absent an empty list is returned, which
        // showCalibrateErrorMsg treats as no error.
        if (activityIdObj == null) {
            return new ArrayList<>(0);
        }
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            return new ArrayList<>(0);
        }
        // Parsed through toString, so the params may arrive as a Long or a String; a non-numeric
        // value throws NumberFormatException.
        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        // collaboration_flag may be null and is passed through unchanged to the application
        // service.
        String collaborationFlag = (String) showParameter.getCustomParam("collaboration_flag");
        // Only the GOING session status is accepted as the required calibration status for this
        // check.
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.GOING.getCode());
        return calibrationApplicationService.validateCalibrateCondition(activityId, sessionId,
                collaborationFlag, requireCalibrateStatus);
    }

    /**
     * 提示校准结果保存前的校验结果
     */
    public void showCalibrateErrorMsg(List<String> errorMsg, String opName, AbstractFormPlugin formPlugin) {
        // An empty list means every check passed, so nothing is shown.
        if (errorMsg.isEmpty()) {
            return;
        }
        // The branches are in priority order and only the first matching code is shown; e.g. a
        // list holding both organizerError and activityStatusError shows only the organizer
        // message. Codes not listed here produce no notification at all.
        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。", "OnlineCalibrationFormService_3", "tdc-oatr-business"));
        } else if (errorMsg.contains("organizerError")) {
            // opName fills the {0} placeholder, so the same messages serve whichever operation the
            // caller names.
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作{0}。", "OnlineCalibrationFormService_0", "tdc-oatr-business", opName));
        } else if (errorMsg.contains("activityStatusError")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能{0}。", "OnlineCalibrationFormService_1", "tdc-oatr-business", opName));
        } else if (errorMsg.contains("calibrateStatusError")) {
            formPlugin.getView().showErrorNotification(ResManager.loadKDString("校准会状态必须是“进行中”才能{0}。", "OnlineCalibrationFormService_2", "tdc-oatr-business", opName));
        }
    }


    /**
     * 保存校准结果前的人员校验
     */
    public Map<String, String> validateCalibratePerson(Map<String, PersonCardInfo> tempCalInfoMap, AbstractFormPlugin formPlugin) {
        // Returns one message per failing person, keyed by the same string employee ids as the
        // input map.
        Map<String, String> msgOfPersonMap = validatePerson(tempCalInfoMap, formPlugin);
        //若有一个人校验不过去，其他的数据依然保存
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);
        // Failing people are removed first, so validateDataRule only queries and flags people who
        // passed the integrity checks, and its overwriting put never replaces an earlier message.
        validateDataRule(tempCalInfoMap, msgOfPersonMap, formPlugin);
        //若有一个人校验不过去，其他的数据依然保存
        tempCalInfoMap.keySet().removeIf(msgOfPersonMap::containsKey);
        // The input map is changed in place: on return it holds only people with no message. For
        // keys 101, 102 and 103, if 102 fails validatePerson and the data rule query returns only
        // 101, the pending map ends as {101} and the returned messages cover 102 and 103.
        return msgOfPersonMap;
    }

    /**
     * 人员的完整性校验
     * <p>
     * 包括人员的状态等校验
     */
    public Map<String, String> validatePerson(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin formPlugin) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        Map<String, String> validatePersonMsgMap = Maps.newHashMapWithExpectedSize(16);
        // A null or empty input yields an empty message map before any form param is read.
        if (CollectionUtils.isEmpty(personCardInfoMap)) {
            return validatePersonMsgMap;
        }
        FormShowParameter showParameter = formPlugin.getView().getFormShowParameter();
        Object sessionIdObj = showParameter.getCustomParam("calSessionId");
        Object activityIdObj = showParameter.getCustomParam("activityId");
        long calSessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());

        //从盘点对象中检查
        List<Long> empIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        // The employee ids are the map's string keys parsed as longs, so every key must be
        // numeric.
        personCardInfoMap.keySet().forEach(k -> empIds.add(Long.valueOf(k)));

        // First pass: each person must still be a reviewobject row of this activity and must not
        // be in the STOP_REVIEW status.
        DynamicObject[] reviewObjectData = reviewObjectQueryService.getReviewObjectData(activityId, empIds);
        // When the query returns no rows this pass flags no one; the online calibration pass below
        // runs regardless.
        if (reviewObjectData != null && reviewObjectData.length > 0) {
            Map<String, DynamicObject> reviewObjectMap = Arrays.stream(reviewObjectData)
                    .collect(Collectors.toMap(data -> data.getString("employee.id"), data -> data, (v1, v2) -> v2));
            for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
                String personId = entry.getKey();
                PersonCardInfo personCardInfo = entry.getValue();
                DynamicObject reviewObj = reviewObjectMap.get(personId);
                if (reviewObj == null) {
                    // putIfAbsent keeps the first message per person, so a person failing several
                    // checks is reported once, with the earliest check's message.
                    validatePersonMsgMap.putIfAbsent(personId,
                            ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。", "OnlineCalibrationFormService_4",
                                    "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
                } else {
                    String reviewStatus = reviewObj.getString("reviewstatus");
                    if (HRStringUtils.equals(ObjectStatusEnum.STOP_REVIEW.getCode(), reviewStatus)) {
                        validatePersonMsgMap.putIfAbsent(personId,
                                ResManager.loadKDString("{0}盘点对象已终止盘点，请刷新页面。", "OnlineCalibrationFormService_5",
                                        "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
                    }
                }
            }
        }

        //从在线校准单中检查
        QFilter sessionIdFilter = new QFilter("calibratesession.id", QCP.equals, calSessionId);
        QFilter personIdFilter = new QFilter("employee.id", QCP.in, empIds);
        DynamicObject[] onlineCalibrateDyns = calibrationApplicationService
                .queryOnlineCalibrate("id,employee.id", new QFilter[]{sessionIdFilter, personIdFilter});
        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            String empId = entry.getKey();
            PersonCardInfo personCardInfo = entry.getValue();
            DynamicObject onlineCalibrateDyn = null;
            // When the query returns no rows onlineCalibrateDyn stays null, so every person is flagged
            // by this pass.
            if (onlineCalibrateDyns != null && onlineCalibrateDyns.length > 0) {
                Map<String, DynamicObject> onlineCalibrateMap = Arrays.stream(onlineCalibrateDyns)
                        .collect(Collectors.toMap(data -> data.getString("employee.id"), data -> data, (v1, v2) -> v2));
                onlineCalibrateDyn = onlineCalibrateMap.get(empId);
            }
            if (onlineCalibrateDyn == null) {
                validatePersonMsgMap.putIfAbsent(empId,
                        ResManager.loadKDString("{0}盘点对象已不存在，无法继续操作。", "OnlineCalibrationFormService_4",
                                "tdc-oatr-business", personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
        }

        // 其他校验
        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            String personId = entry.getKey();
            PersonCardInfo personCardInfo = entry.getValue();
            // Third pass checks lengths; cards without a calibrate path are skipped, so neither
            // their result nor their reason is length-checked.
            CalibratePath calibratePath = personCardInfo.getCalibratePath();
            if (calibratePath == null) {
                continue;
            }
            String afterCalibratePath = calibratePath.getAfterCard();
            // The result is derived from the after-card path only when the card is marked
            // calibrated; otherwise it is an empty string and always passes the limit.
            String calibrateResult = personCardInfo.isCalibrated()
                    ? calibrationApplicationService.transCalibratePathToPosition(afterCalibratePath) : "";
            String calibrateReason = personCardInfo.getReason();
            //校验在线校准结果的最大长度
            if (calibrateResult != null && calibrateResult.length() > 120) {
                validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("字段“校准结果”输入长度超出限定范围[0,{0}]。",
                                "OnlineCalibrationFormService_6", "tdc-oatr-business",
                                120, personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
            if (calibrateReason != null && calibrateReason.length() > 255) {
                validatePersonMsgMap.putIfAbsent(personId,
                        ResManager.loadKDString("字段“校准原因”输入长度超出限定范围[0,{0}]。",
                                "OnlineCalibrationFormService_7", "tdc-oatr-business",
                                255, personCardInfo.getPersonNumber() + personCardInfo.getPersonName()));
            }
        }
        return validatePersonMsgMap;
    }

    /**
     * 校验数据规则
     */
    public void validateDataRule(Map<String, PersonCardInfo> tempCalInfoMap, Map<String, String> msgOfPersonMap, AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        //没有数据规则添加错误信息，但不报错
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(),
                "32J2T2KEXE6T", "oatr_onlinecalibration", "4715a0df000000ac");
        // The data rule filter is combined with the session and employee filters, so the query
        // returns the rows of these people in this session that the current user's rule admits.
        Object sessionIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        QFilter sessionIdFilter = new QFilter("calibratesession.id", QCP.equals, Long.parseLong(sessionIdObj.toString()));
        List<Long> empIds = Lists.newArrayListWithExpectedSize(tempCalInfoMap.size());
        tempCalInfoMap.keySet().forEach(k -> empIds.add(Long.valueOf(k)));
        QFilter calibratePersonIdFilter = new QFilter("employee.id", QCP.in, empIds);
        DynamicObject[] dataRuleCalibrationInfo = calibrationApplicationService.queryOnlineCalibrate("employee.id", new QFilter[]{sessionIdFilter, calibratePersonIdFilter, dataRuleFilter});
        String dataRuleMsg = ResManager.loadKDString("你没有“修改”、“在线校准”的数据规则权限，请联系管理员。", "OnlineCalibrationFormService_8", "tdc-oatr-business");
        // No rows at all means every pending person gets the same permission message.
        if (dataRuleCalibrationInfo == null || dataRuleCalibrationInfo.length == 0) {
            tempCalInfoMap.forEach((personId, personCardInfo) -> msgOfPersonMap.put(personId, dataRuleMsg));
        } else {
            // Ids are compared as strings, matching the map keys; a person is flagged when no
            // permitted row carries their employee id.
            List<String> dataRulePersonIds = Arrays.stream(dataRuleCalibrationInfo).map(info -> info.getString("employee.id")).collect(Collectors.toList());
            tempCalInfoMap.forEach((personId, personCardInfo) -> {
                if (!dataRulePersonIds.contains(personId)) {
                    msgOfPersonMap.put(personId, dataRuleMsg);
                }
            });
        }
    }

    /**
     * 保存校准结果
     */
    public void updateCalibrationInfo(Map<String, PersonCardInfo> tempCalInfoMap, AbstractFormPlugin formPlugin) {
        // A null or empty map does nothing, and no transaction is opened.
        if (!CollectionUtils.isEmpty(tempCalInfoMap)) {
            //保存校准结果至在线校准单
            TXHandle txhandle = TX.required("OnlineCalibrationFormService.updateCalibrationInfo");
            // All writes made by updateDBOnlineCalibrationInfo fall inside the transaction opened
            // just above, so the echelon, talent pool and online calibration writes commit or roll
            // back together.
            try {
                String updateResult = updateDBOnlineCalibrationInfo(tempCalInfoMap, formPlugin);
                // Collaboration data is recorded only for a non-empty update result;
                // updateDBOnlineCalibrationInfo returns an empty string when an id param is
                // missing, so nothing is recorded then.
                if (HRStringUtils.isNotEmpty(updateResult)) {
                    // 记录协同业务数据
                    recordCollaborationBusinessData(formPlugin);
                }
            } catch (Exception exception) {
                LOG.error("OnlineCalibrationFormService updateCalibrationInfo error.", exception);
                // Any failure is logged and marks the transaction for rollback, then is replaced
                // by a generic business exception; the original exception reaches only the log.
                txhandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存失败，请稍后再试或联系管理员。", "OnlineCalibrationFormService_12", "tdc-oatr-business"));
            } finally {
                // close runs on both the success and failure paths, ending the transaction scope
                // either way.
                txhandle.close();
            }
        }
    }

    /**
     * 保存校准结果至在线校准单
     *
     * @param personCardInfoMap 待校准的信息
     */
    public String updateDBOnlineCalibrationInfo(Map<String, PersonCardInfo> personCardInfoMap, AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        Object sessionIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("activityId");
        // All three inputs must be present; otherwise nothing is written and an empty string is
        // returned.
        if (sessionIdObj != null && activityIdObj != null
                && !HRMapUtils.isEmpty(personCardInfoMap)) {
            // Echelon and talent pool results are saved before the online calibration rows are
            // updated, all within the caller's transaction; the string the application service
            // returns decides whether collaboration data is recorded.
            long calSessionId = Long.parseLong(sessionIdObj.toString());
            long reviewActivityId = Long.parseLong(String.valueOf(activityIdObj));

            // 保存梯队点评结果数据
            saveToEchelonByPersonCardInfoMap(calSessionId, reviewActivityId, personCardInfoMap);
            // 保存入人才库点评结果数据
            saveToPoolByPersonCardInfoMap(calSessionId, reviewActivityId, personCardInfoMap);

            // 保存在线校准单
            return calibrationApplicationService.updateOnlineCalibrateResult(calSessionId, personCardInfoMap);
        }
        // An empty string tells the caller that nothing was saved.
        return "";
    }

    /**
     * 根据personCardInfoMap保存到人才池中
     */
    private void saveToPoolByPersonCardInfoMap(long calSessionId, long reviewActivityId,
                                               Map<String, PersonCardInfo> personCardInfoMap) {
        // Reviewobject ids are looked up through this session's online calibration rows, because
        // the pool sync is keyed by reviewobject id rather than employee id.
        List<Long> empIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        personCardInfoMap.keySet().forEach(val -> empIds.add(Long.valueOf(val)));
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calSessionId);
        QFilter empFilter = new QFilter("employee.id", QCP.in, empIds);
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        DynamicObject[] onlineCalibrations = calibrationApplicationService
                .queryOnlineCalibrate("employee,reviewobject", new QFilter[]{sessionFilter, empFilter});
        // No rows for this session and these employees means nothing is synced; only a warning is
        // logged.
        if (HRArrayUtils.isEmpty(onlineCalibrations)) {
            LOG.warn("OnlineCalibrationFormService saveToPoolByPersonCardInfoMap no data found for calSessionId: {} " +
                    "and empIds: {}", calSessionId, empIds);
            return;
        }

        // Duplicate rows for one employee keep the last row's reviewobject id.
        Map<String, Long> empIdToReviewObjIdMap = Arrays.stream(onlineCalibrations)
                .collect(Collectors.toMap(obj -> obj.getString("employee.id"),
                        obj -> obj.getLong("reviewobject.id"),
                        (v1, v2) -> v2));

        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = Maps.newHashMapWithExpectedSize(personCardInfoMap.size());
        for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
            Long reviewObjectId = empIdToReviewObjIdMap.get(entry.getKey());
            // People without a row, or whose row has reviewobject id 0, are skipped; the
            // comparison with 0 unboxes the Long, which the null check before it guards.
            if (reviewObjectId == null || reviewObjectId == 0) {
                continue;
            }

            List<TalentPoolInfo> talentPools = entry.getValue().getTalentPools();
            if (CollectionUtils.isEmpty(talentPools)) {
                // A person with no talent pools still gets an entry with an empty list, so their
                // reviewobject is included in the sync with no rows instead of being left out.
                reviewObjEntryMap.put(reviewObjectId, Collections.emptyList());
                continue;
            }

            List<Map<String, Object>> rows = Lists.newArrayListWithCapacity(talentPools.size());
            for (TalentPoolInfo info : talentPools) {
                // Each row carries the pool id, the reason and the recommending user under the
                // keys talentpool, reason and recommenduser; e.g. two pools on one card give two
                // rows for that reviewobject.
                Map<String, Object> row = Maps.newHashMapWithExpectedSize(3);
                row.put("talentpool", info.getId());
                row.put("reason", info.getReason());
                row.put("recommenduser", info.getRecommendUserId());
                rows.add(row);
            }
            reviewObjEntryMap.put(reviewObjectId, rows);
        }
        // The sync is called only when at least one reviewobject was collected.
        if (!reviewObjEntryMap.isEmpty()) {
            new RecommendToPoolService().batchSyncToPoolData(reviewActivityId, reviewObjEntryMap);
        }
    }

    /**
     * 根据personCardInfoMap保存梯队信息
     */
    private void saveToEchelonByPersonCardInfoMap(Long calSessionId, Long reviewActivityId,
                                                  Map<String, PersonCardInfo> personCardInfoMap) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        // A null or empty map returns before any query.
        if (CollectionUtils.isEmpty(personCardInfoMap)) {
            return;
        }

        List<Long> empIds = Lists.newArrayListWithExpectedSize(personCardInfoMap.size());
        personCardInfoMap.keySet().forEach(k -> empIds.add(Long.valueOf(k)));
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calSessionId);
        QFilter empFilter = new QFilter("employee.id", QCP.in, empIds);
        // Uses the same employee-to-reviewobject mapping as the talent pool save, selecting the
        // two ids explicitly.
        DynamicObject[] onlineCalibrations = calibrationApplicationService.queryOnlineCalibrate("employee.id,reviewobject.id", new QFilter[]{sessionFilter, empFilter});
        if (onlineCalibrations != null && onlineCalibrations.length > 0) {
            Map<String, Long> empIdToReviewObjIdMap = Arrays.stream(onlineCalibrations)
                    .collect(Collectors.toMap(obj -> obj.getString("employee.id"),
                            obj -> obj.getLong("reviewobject.id"),
                            (v1, v2) -> v2));

            Map<Long, List<EchelonInfo>> reviewObjEchelonMap = Maps.newHashMapWithExpectedSize(personCardInfoMap.size());
            for (Map.Entry<String, PersonCardInfo> entry : personCardInfoMap.entrySet()) {
                Long reviewObjectId = empIdToReviewObjIdMap.get(entry.getKey());
                // Skipped on a missing or zero reviewobject id, as in the talent pool save.
                if (reviewObjectId == null || reviewObjectId == 0) {
                    continue;
                }

                // The card's echelon list is passed as it stands, without the row conversion the
                // pool data gets.
                reviewObjEchelonMap.put(reviewObjectId, entry.getValue().getEchelonInfos());
            }
            // Called whenever rows were found, even if every person was skipped and the map is
            // empty.
            new ToEchelonQueryService().batchSaveToEchelon(reviewActivityId, reviewObjEchelonMap);
        }
    }

    /**
     * 在线校准记录协同业务数据
     */
    public void recordCollaborationBusinessData(AbstractFormPlugin formPlugin) {
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        Object activityIdObj = formPlugin.getView().getFormShowParameter().getCustomParam("activityId");
        // Without an activity id nothing is recorded and no error is raised.
        if (activityIdObj != null) {
            long activityId = Long.parseLong(activityIdObj.toString());
            calibrationApplicationService.recordCollaborationBusinessData(activityId);
        }
    }

    /**
     * 在线校准校验保存前的结果
     */
    public void showValidateResult(Map<String, String> msgOfPersonMap, AbstractFormPlugin formPlugin) {
        // The operation name and caption are loaded as localised text for the result form.
        final String opName = ResManager.loadKDString("保存", "OnlineCalibrationFormService_9",
                "tdc-oatr-business");
        final String caption = ResManager.loadKDString("出错提示", "OnlineCalibrationFormService_10",
                "tdc-oatr-business");
        // The title counts people, one message per person; e.g. three flagged people put 3 in the
        // title.
        final String title = ResManager.loadKDString("{0}人的校准结果保存失败。", "OnlineCalibrationFormService_11",
                "tdc-oatr-business", msgOfPersonMap.size());
        OperationResult operationResult = new OperationResult();
        // Every message becomes a fatal-level error entry; person ids are not carried into the
        // entries, only the message texts.
        msgOfPersonMap.forEach((personId, msg) -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            operateErrorInfo.setMessage(msg);
            operationResult.addErrorInfo(operateErrorInfo);
        });
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        IPageCache pageCache = formPlugin.getPageCache();
        // Complex properties are included so the serialized OperationResult keeps its error
        // entries.
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        // The serialized result is stored in this form's page cache under operationresult before
        // the modal is shown, so it is already in place when bos_operationresult opens.
        pageCache.put("operationresult", serialResult);
        parameters.setCaption(caption);
        parameters.setCustomParam("operateName", opName);
        parameters.setCustomParam("errorMsg", Lists.newArrayList(msgOfPersonMap.values()));
        // hasMore is true for more than five messages; e.g. 6 messages give true and 5 give false.
        parameters.setCustomParam("hasMore", msgOfPersonMap.size() > 5);
        parameters.setCustomParam("title", title);
        formPlugin.getView().showForm(parameters);
    }

    /**
     * 设置盘点活动基本信息
     */
    public void setReviewActivityInfo(AbstractFormPlugin formPlugin) {
        OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        IFormView view = formPlugin.getView();
        Object sessionIdObj = view.getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = view.getFormShowParameter().getCustomParam("activityId");
        // Missing params, or a session or activity that cannot be loaded, leave every label
        // untouched.
        if (activityIdObj == null || sessionIdObj == null) {
            return;
        }
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        Long activityId = Long.valueOf(activityIdObj.toString());
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);

        if (HRObjectUtils.isEmpty(calibrateSession) || HRObjectUtils.isEmpty(reviewActivity)) {
            return;
        }
        // The adjust count is fetched per session id; when this session is absent from the result
        // the label shows 0.
        Map<Long, Integer> sessionAdjustNumMap = onlineCalibrationQueryService
                .queryCalibrationSessionAdjustNum(Collections.singletonList(calibrateSessionId));

        String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
        String activityName = reviewActivity.getString("name");
        String activityNumber = reviewActivity.getString("number");
        String reviewTypeName = HRDyObjectPropUtil.getName(reviewActivity.getDynamicObject("reviewtype"));
        String activityStatus = reviewActivity.getString("activitystatus");
        ActivityStatusStyleEnum statusEnum = ActivityStatusStyleEnum.getEnumByCode(activityStatus);
        // The person count is read from the session record, while the adjust count comes from the
        // online calibration query above.
        int calibratePersonNum = calibrateSession.getInt("calibratepersonnum");
        Integer adjustNum = sessionAdjustNumMap.get(calibrateSessionId);

        Label sessionNameLbl = view.getControl("name");
        sessionNameLbl.setText(sessionName);
        Label numberLbl = view.getControl("number");
        numberLbl.setText(activityNumber);
        Label typeLbl = view.getControl("type");
        typeLbl.setText(reviewTypeName);
        Label activityLbl = view.getControl("activity");
        activityLbl.setText(activityName);
        // These three labels are fetched through the plugin rather than through the view.
        Label statusLbl = formPlugin.getControl("status");
        statusLbl.setText(statusEnum.getName());
        Label personNumLbl = formPlugin.getControl("calibratepersonnum");
        personNumLbl.setText(String.valueOf(calibratePersonNum));
        Label adjustNumLbl = formPlugin.getControl("adjustnum");
        adjustNumLbl.setText(adjustNum != null ? String.valueOf(adjustNum) : "0");
    }
}
