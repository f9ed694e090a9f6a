/*
 * Tests the calibration-session lifecycle in CalibrateSessionApplicationService: starting, the
 * talent-map check, finishing, person counts and map names. setUp stores activity 100 with one
 * talent-map entry, id 11, holding axes 300 and 301, card dimension 302 and a config tag. A
 * session whose talentmap is "11" therefore has a matching entry, while "12" or "" has none.
 * session stores a session under that activity, and stored reads it back after the service has
 * written.
 */
package kd.tdc.oatr.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum.*;

class CalibrateSessionJobsTest {

    private final CalibrateSessionApplicationService service = new CalibrateSessionApplicationService();

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject act = TestData.create("oatr_reviewactivity", 100L);
        DynamicObject entry = TestData.row(act, "talentmapentry", "id", 11L, "xaxisdim", 300L, "yaxisdim", 301L,
                "talentmapconfig_tag", "{cfg}");
        TestData.row(entry, "percarddim", "fbasedataid", 302L);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
    }

    static DynamicObject session(long id, String status, String map) {
        return TestData.put("oatr_calibratesession", id, "reviewactivity", 100L, "calibratestatus", status, "talentmap", map);
    }

    static DynamicObject stored(long id) {
        return TestData.get("oatr_calibratesession", id);
    }

    @Test
    void j25_startCopiesMapConfigAndGoes() {
        RequestContext.get().setCurrUserId(501L);
        session(5, WAIT_START.getCode(), "11");
        // Starting copies the entry's axes, card dimension and config tag into the session, moves
        // it to going, and stamps modifier 501 with a modify time.
        assertEquals("success", service.beginCalibrate(5L));
        DynamicObject s = stored(5);
        assertEquals(GOING.getCode(), s.getString("calibratestatus"));
        assertEquals(300L, s.getLong("xaxisdim.id"));
        assertEquals(301L, s.getLong("yaxisdim.id"));
        assertEquals(List.of(302L), s.getDynamicObjectCollection("percarddim").stream().map(r -> r.getLong("fbasedataid_id")).toList());
        assertEquals("{cfg}", s.getString("talentmapconfig_tag"));
        assertEquals(501L, s.getLong("modifier.id"));
        assertNotNull(s.getDate("modifytime"));
    }

    @Test
    void j25_missingMapEntryOrNotWaitingWritesNothing() {
        session(5, WAIT_START.getCode(), "12");
        session(6, GOING.getCode(), "11");
        // A missing map entry returns "talentMapEmpty" and a session that is not waiting returns
        // "fail". The checks after show that neither case writes status, modify time or card
        // dimensions.
        assertEquals("talentMapEmpty", service.beginCalibrate(5L));
        assertEquals("fail", service.beginCalibrate(6L));
        assertEquals(WAIT_START.getCode(), stored(5).getString("calibratestatus"));
        assertNull(stored(6).getDate("modifytime"));
        assertTrue(stored(6).getDynamicObjectCollection("percarddim").isEmpty());
    }

    @Test
    void j26_waitingSessionNeedsExistingMapEntry() {
        session(5, WAIT_START.getCode(), "12");
        session(6, GOING.getCode(), "");
        session(7, WAIT_START.getCode(), "11");
        session(8, WAIT_START.getCode(), "");
        // Only waiting sessions need an existing entry. Going session 6 passes with an empty map,
        // while waiting sessions 5 ("12") and 8 ("") fail.
        assertFalse(service.validateWaitStartTalentMap(5L));
        assertTrue(service.validateWaitStartTalentMap(6L));
        assertTrue(service.validateWaitStartTalentMap(7L));
        assertFalse(service.validateWaitStartTalentMap(8L));
    }

    @Test
    void j27_finishMovesGoingToEndOnly() {
        RequestContext.get().setCurrUserId(501L);
        session(5, GOING.getCode(), "11");
        session(6, WAIT_START.getCode(), "11");
        // Finishing changes only going sessions, moving them to end and stamping the modifier.
        // Waiting session 6 stays unchanged, with no modify time.
        service.finishCalibrate(5L);
        service.finishCalibrate(6L);
        assertEquals(END.getCode(), stored(5).getString("calibratestatus"));
        assertEquals(501L, stored(5).getLong("modifier.id"));
        assertNotNull(stored(5).getDate("modifytime"));
        assertEquals(WAIT_START.getCode(), stored(6).getString("calibratestatus"));
        assertNull(stored(6).getDate("modifytime"));
    }

    @Test
    void j28_personNumCountsRecordsPerSession() {
        TestData.put("oatr_calibratesession", 10L, "calibratepersonnum", 9);
        TestData.put("oatr_calibratesession", 11L, "calibratepersonnum", 4);
        for (long i = 1; i <= 3; i++) {
            TestData.put("oatr_onlinecalibration", 70 + i, "calibratesession", 10L, "reviewobject", i);
        }
        TestData.put("oatr_onlinecalibration", 80L, "calibratesession", 12L, "reviewobject", 4L);
        // Counts are recomputed from records. Session 10 goes from 9 to 3, and session 11 goes
        // from 4 to 0 because record 80 belongs to session 12, which is not in the list.
        service.updateCalibrateSessionPersonNum(List.of(10L, 11L));
        assertEquals(3, stored(10).getInt("calibratepersonnum"));
        assertEquals(0, stored(11).getInt("calibratepersonnum"));
    }

    @Test
    void j29_mapNamesOfStartedSessionsKeyedBySessionId() {
        TestData.put("oatr_reviewdimension", 300L, "name", "绩效");
        TestData.put("oatr_reviewdimension", 301L, "name", "潜力");
        TestData.put("oatr_reviewdimension", 303L, "name", "");
        TestData.put("oatr_calibratesession", 5L, "reviewactivity", 100L, "calibratestatus", GOING.getCode(),
                "talentmap", "11", "xaxisdim", 300L, "yaxisdim", 301L);
        TestData.put("oatr_calibratesession", 6L, "reviewactivity", 100L, "calibratestatus", WAIT_START.getCode(),
                "talentmap", "11", "xaxisdim", 300L, "yaxisdim", 301L);
        TestData.put("oatr_calibratesession", 7L, "reviewactivity", 100L, "calibratestatus", END.getCode(),
                "talentmap", "11", "xaxisdim", 300L, "yaxisdim", 303L);
        // Only going session 5 gets an entry, keyed by the string "5", with its axis dimension
        // names joined by "+". Waiting session 6 and ended session 7 are excluded.
        assertEquals(Map.of("5", "绩效+潜力"), service.getSessionTalentMapName(100L));
    }
}
