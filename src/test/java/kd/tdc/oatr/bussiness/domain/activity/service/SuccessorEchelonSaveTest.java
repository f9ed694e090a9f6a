/*
 * Checks saveSuccessorEchelon, which turns each map in the "data" list into a sucp_candidate
 * record and reports success and fail counts. setUp makes user 501 current and gives employee 900
 * a current perserlen row 800 on primary assignment 600. The save looks that row up, since the
 * input carries no perserlen.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static kd.tdc.oatr.bussiness.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SuccessorEchelonSaveTest {

    private final OnlineCalibrationDomainService service = new OnlineCalibrationDomainService();

    @BeforeEach
    void setUp() {
        reset();
        RequestContext.get().setCurrUserId(501L);
        put("assignments", 600L, "isprimary", "1");
        put("hrpi_perserlen", 800L, "employee", 900L, "assignment", 600L, "iscurrentdata", "1");
    }

    /**
     * Map.of takes at most ten pairs, so adminorg is added afterwards on the mutable HashMap copy.
     */
    private static Map<String, Object> item(long employee, long target) {
        Map<String, Object> m = new HashMap<>(Map.of("employee", employee, "number", "E001", "name", "张三", "talentfile", 5L,
                "target", target, "ready", 71L, "referrer", 72L, "recsource", 73L, "recommandop", "x", "org", 1L));
        m.put("adminorg", 10L);
        return m;
    }

    @Test
    void j83_candidateSavedWithPerserlenAndFixedStatus() {
        Map<String, Object> result = service.saveSuccessorEchelon(Map.of("data", List.of(item(900L, 70L))));

        assertEquals(Map.of("successSize", 1, "failSize", 0), result);
        DynamicObject[] saved = new HRBaseServiceHelper("sucp_candidate").loadDynamicObjectArray(null);
        assertEquals(1, saved.length);
        DynamicObject c = saved[0];
        // creator and modifier both come from the current user 501.
        assertEquals(List.of(900L, 800L, 5L, 70L, 71L, 72L, 73L, 1L, 10L, 501L, 501L),
                List.of(c.getLong("employee.id"), c.getLong("perserlen.id"), c.getLong("talentfile.id"), c.getLong("target.id"),
                        c.getLong("ready.id"), c.getLong("referrer.id"), c.getLong("recsource.id"), c.getLong("org.id"),
                        c.getLong("adminorg.id"), c.getLong("creator.id"), c.getLong("modifier.id")));
        // nominatestatus "10", enable "1" and status "C" are fixed values, not taken from the
        // input.
        assertEquals(List.of("E001", "张三", "x", "10", "1", "C"), List.of(c.getString("number"), c.getString("name"),
                c.getString("recommandop"), c.getString("nominatestatus"), c.getString("enable"), c.getString("status")));
    }

    @Test
    void j83_failedSaveReportsErrorDataOfThatRow() {
        // Index 1 is the second input row, employee 901 with target 74, which fails validation
        // with "dup".
        OperationServiceHelper.setValidateErrors("sucp_candidate", Map.of(1, "dup"));

        Map<String, Object> result = service.saveSuccessorEchelon(Map.of("data", List.of(item(900L, 70L), item(901L, 74L))));

        // One invalid row fails the whole batch: both rows count as failed and none is stored, but
        // errorData lists only the invalid row with its employee, target and message.
        assertEquals(0, result.get("successSize"));
        assertEquals(2, result.get("failSize"));
        assertEquals(List.of(Map.of("employee_id", 901L, "target_id", 74L, "errorMsg", "dup")), result.get("errorData"));
        assertEquals(0, new HRBaseServiceHelper("sucp_candidate").loadDynamicObjectArray(null).length);
    }
}
