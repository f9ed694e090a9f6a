/*
 * Sends the session notice to the participants of each calibration session in a batch, one session
 * at a time. For each session, the participant employee ids are read from the participants
 * collection and mapped to user ids through IEmployeeService. One message built from template
 * oatr_session_notice is then sent with the session id. A session with no participants, no mapping
 * or no usable user ids is skipped, at most with an info log, so it never stops the sessions after
 * it.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.bussiness.infrastructure.client.message.service.IMessageService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

/**
 * 校准会议的消息通知服务
 */
public class CalibrateSessionNoticeMsgService {

    private static final Log LOG = LogFactory.getLog(CalibrateSessionNoticeMsgService.class);
    private static final String MSG_TEMPLATE_NUMBER = "oatr_session_notice";

    /**
     * 为校准会议的参与人发送通知
     *
     * @param dataEntities 校准会议集合
     */
    public void sendNotice(DynamicObject[] dataEntities) {
        // A null or empty batch returns at once and sends nothing.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        for (DynamicObject session : dataEntities) {
            sendSingleSessionNotice(session);
        }
    }

    private void sendSingleSessionNotice(DynamicObject session) {
        long sessionId = session.getLong("id");
        String sessionName = session.getString("name");
        DynamicObjectCollection participants =
            session.getDynamicObjectCollection("participants");

        if (HRCollUtil.isEmpty(participants)) {
            LOG.info("CalibrateSessionNoticeMsgService: session {} has no participants, skip", sessionName);
            return;
        }

        // A zero id marks an empty base data reference, so it is dropped before the mapping call.
        List<Long> participantEmpIds = participants.stream()
            .map(p -> p.getLong("fbasedataid_id"))
            .filter(id -> id != 0L)
            .collect(Collectors.toList());

        if (participantEmpIds.isEmpty()) {
            return;
        }

        // Employee ids are mapped to their user accounts with the USER_BY_EMP mapping.
        Map<Long, Long> empUserIdMap = IEmployeeService.getInstance()
            .getEmpUserIdMapping(participantEmpIds, EmpUserMappingEnum.USER_BY_EMP);

        if (HRMapUtils.isEmpty(empUserIdMap)) {
            LOG.info("CalibrateSessionNoticeMsgService: no user mapping found for session {}", sessionName);
            return;
        }

        // The values are copied into a new list, so removeIf never changes the map returned by the
        // employee service. Employees with no user (null or 0) are removed.
        List<Long> receiverUserIds = new ArrayList<>(empUserIdMap.values());
        receiverUserIds.removeIf(id -> id == null || id == 0L);

        if (receiverUserIds.isEmpty()) {
            return;
        }

        // One message per session, addressed to all remaining user ids together; the last argument
        // is passed as null.
        IMessageService.getInstance().sendMessage(
            sessionId, MSG_TEMPLATE_NUMBER,
            receiverUserIds, null);

        LOG.info("CalibrateSessionNoticeMsgService: sent notice for session {}, receivers count: {}",
            sessionName, receiverUserIds.size());
    }
}
