/*
 * Checks the query and replace operations of the calibration domain services against records
 * seeded with TestData.put. Results are read back through the services or straight from
 * DataStore.load and TestData.get. The tests cover sessions grouped per activity, the meeting of a
 * session, replace-on-save of echelon and pool recommendations, filtering by activity, object and
 * status, and counting adjusted results per session. Both ids overloads reduce results to
 * ascending id lists, so the assertions do not depend on load order.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum.GOING;
import static kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum.WAIT_START;
import static kd.tdc.oatr.common.constants.enums.ObjectStatusEnum.END;
import static kd.tdc.oatr.common.constants.enums.ObjectStatusEnum.GOING_CHECK;

class CalibrationQueryJobsTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    static List<Long> ids(DynamicObject[] objs) {
        // The ids are sorted before comparison, because the order in which services or the store
        // return records is not part of what is checked.
        return Arrays.stream(objs).map(o -> o.getLong("id")).sorted().toList();
    }

    static List<Long> ids(List<DynamicObject> objs) {
        // Converts the list to an array and reuses the array overload, so both kinds of result
        // share the same sorting.
        return ids(objs.toArray(new DynamicObject[0]));
    }

    @Test
    void j30_sessionsGroupedByActivity() {
        TestData.put("oatr_calibratesession", 1L, "reviewactivity", 100L, "calibratestatus", GOING.getCode());
        TestData.put("oatr_calibratesession", 2L, "reviewactivity", 100L, "calibratestatus", GOING.getCode());
        TestData.put("oatr_calibratesession", 3L, "reviewactivity", 200L, "calibratestatus", GOING.getCode());
        // Session 4 is the only one in WAIT_START and the only one with a talent map, stored as
        // the string "11".
        TestData.put("oatr_calibratesession", 4L, "reviewactivity", 100L, "calibratestatus", WAIT_START.getCode(), "talentmap", "11");
        CalibrateSessionQueryService query = new CalibrateSessionQueryService();
        // With status GOING, session 4 drops out of activity 100, giving sessions 1 and 2.
        // Activity 200 keeps session 3.
        Map<Long, List<DynamicObject>> byActivity = query.getCalibrateSessionByActivityIds(List.of(100L, 200L), GOING.getCode(), "id,reviewactivity,name");
        assertEquals(List.of(100L, 200L), byActivity.keySet().stream().sorted().toList());
        assertEquals(List.of(1L, 2L), ids(byActivity.get(100L)));
        assertEquals(List.of(3L), ids(byActivity.get(200L)));
        // A null status applies no status filter, so session 4 comes back with 1 and 2.
        assertEquals(List.of(1L, 2L, 4L), ids(query.getCalibrateSessionByActivityIds(List.of(100L), null, "id,reviewactivity").get(100L)));
        // An empty activity list gives an empty map rather than an error.
        assertTrue(query.getCalibrateSessionByActivityIds(List.of(), null, "id").isEmpty());
        // Session 4's talent map "11" is expected to match the Long 11 in the id list. No other
        // session has a talent map, so 4 is the only result.
        assertEquals(List.of(4L), ids(new CalibrateSessionService().listCalibrateSessionByActivityId(100L, List.of(11L, 12L))));
    }

    @Test
    void j31_meetingOfSession() {
        TestData.put("oatr_calibrationmetting", 900L, "name", "校准会议", "calibratesession", 5L);
        TestData.put("oatr_calibrationmetting", 901L, "name", "其他", "calibratesession", 6L);
        // The meeting is found through its calibratesession reference. Meeting 901 belongs to
        // session 6 and is ignored.
        DynamicObject meeting = ICalibrationMettingDomainService.getInstance().queryByCalibrateSessionId("id,name", 5L);
        assertEquals(900L, meeting.getLong("id"));
        assertEquals("校准会议", meeting.getString("name"));
        // Session 7 has no meeting, and the lookup is expected to return null rather than throw.
        assertNull(ICalibrationMettingDomainService.getInstance().queryByCalibrateSessionId("id,name", 7L));
    }

    @Test
    void j39_echelonRecommendationsReplaced() {
        TestData.put("oatr_toechelon", 550L, "reviewactivity", 200L, "reviewobject", 7L, "echelontarget", 1L);
        TestData.put("oatr_toechelon", 551L, "reviewactivity", 100L, "reviewobject", 8L, "echelontarget", 1L);
        // Only this row shares both activity 100 and object 7 with the saved info, so it is the
        // one replaced. Row 550 differs in activity and row 551 in object, and both survive.
        TestData.put("oatr_toechelon", 552L, "reviewactivity", 100L, "reviewobject", 7L, "echelontarget", 1L);
        EchelonInfo info = new EchelonInfo();
        // The new record takes its id from midId 555, which lets the test fetch it directly with
        // TestData.get.
        info.setMidId(555L);
        info.setTargetId(70L);
        info.setReadyId(71L);
        info.setReferrerId(72L);
        info.setSourceId(73L);
        info.setReason("x");
        new ToEchelonQueryService().batchSaveToEchelon(100L, Map.of(7L, List.of(info)));
        assertEquals(List.of(550L, 551L, 555L), ids(DataStore.load("oatr_toechelon", null, null, 0)));
        DynamicObject r = TestData.get("oatr_toechelon", 555L);
        assertEquals(List.of(100L, 7L, 70L, 71L, 72L, 73L), Arrays.stream("reviewactivity,reviewobject,echelontarget,echelonready,echelonreferrer,echelonsource"
                .split(",")).map(f -> r.getLong(f + ".id")).toList());
        assertEquals("x", r.getString("echelonreason"));
    }

    @Test
    void j40_poolRecommendationsReplaced() {
        TestData.put("oatr_topool", 600L, "reviewactivity", 100L, "reviewobject", 7L, "talentpool", 1L);
        TestData.put("oatr_topool", 601L, "reviewactivity", 100L, "reviewobject", 8L, "talentpool", 1L);
        TestData.put("oatr_topool", 602L, "reviewactivity", 200L, "reviewobject", 7L, "talentpool", 1L);
        // talentpool arrives as the string "60" and is expected to be stored as the reference id
        // 60. recommendsource is not in the row, yet the record gets the same constant that
        // SyncJobsTest expects.
        Map<String, Object> row = new HashMap<>(Map.of("talentpool", "60", "reason", "r", "recommenduser", 501L));
        new RecommendToPoolService().batchSyncToPoolData(100L, Map.of(7L, List.of(row)));
        DynamicObject[] all = DataStore.load("oatr_topool", null, null, 0);
        // Row 600 matches activity 100 and object 7 and is replaced. Row 601 has another object
        // and 602 another activity, so the count stays at 3.
        assertEquals(3, all.length);
        // The new record's id is not fixed by the test, so it is picked as the one outside the
        // 600–602 range of the seeded rows.
        DynamicObject r = Arrays.stream(all).filter(o -> o.getLong("id") < 600L || o.getLong("id") > 602L).findFirst().orElseThrow();
        assertEquals(List.of(100L, 7L, 501L, 1737001619649838080L, 60L), Arrays.stream("reviewactivity,reviewobject,recommenduser,recommendsource,talentpool"
                .split(",")).map(f -> r.getLong(f + ".id")).toList());
        assertEquals("r", r.getString("reason"));
    }

    @Test
    void j41_poolRowsOfEndedObjectsAndEchelonRows() {
        TestData.put("oatr_reviewobject", 7L, "reviewstatus", END.getCode());
        TestData.put("oatr_reviewobject", 8L, "reviewstatus", GOING_CHECK.getCode());
        TestData.put("oatr_topool", 61L, "reviewactivity", 100L, "reviewobject", 7L);
        TestData.put("oatr_topool", 62L, "reviewactivity", 100L, "reviewobject", 8L);
        RecommendToPoolService pools = new RecommendToPoolService();
        // Grouped by activity, only pool row 61, whose object 7 is ended, is expected. Row 62
        // points at a GOING_CHECK object.
        Map<Long, List<DynamicObject>> byActivity = pools.queryByActivityIds(List.of(100L));
        assertEquals(List.of(100L), List.copyOf(byActivity.keySet()));
        assertEquals(List.of(61L), ids(byActivity.get(100L)));
        // The single-activity query applies no status filter and returns both rows.
        assertEquals(List.of(61L, 62L), ids(pools.queryByActivityId(100L)));
        TestData.put("oatr_toechelon", 71L, "reviewactivity", 100L, "reviewobject", 7L, "echelontarget", 70L);
        TestData.put("oatr_toechelon", 72L, "reviewactivity", 200L, "reviewobject", 7L, "echelontarget", 70L);
        // Echelon row 72 has the same object but activity 200, so only 71 matches both filters.
        DynamicObject[] echelons = new ToEchelonQueryService().queryByActivityAndReviewObjectIds(100L, List.of(7L));
        assertEquals(List.of(71L), ids(echelons));
        assertEquals(70L, echelons[0].getLong("echelontarget.id"));
    }

    @Test
    void j42_recordsOfActivityForObjects() {
        TestData.put("oatr_onlinecalibration", 91L, "reviewactivity", 100L, "reviewobject", 7L, "calibratesession", 5L);
        TestData.put("oatr_onlinecalibration", 92L, "reviewactivity", 200L, "reviewobject", 7L, "calibratesession", 6L);
        TestData.put("oatr_onlinecalibration", 93L, "reviewactivity", 100L, "reviewobject", 8L, "calibratesession", 5L);
        // Row 92 has the right object but activity 200, and row 93 has the right activity but
        // object 8. Only 91 matches both.
        DynamicObject[] rows = new OnlineCalibrationDomainService().getOnlineCalibrationDataByReviewObjIds(100L, List.of(7L));
        assertEquals(List.of(91L), ids(rows));
        // calibratesession is read with getLong without the ".id" suffix.
        assertEquals(5L, rows[0].getLong("calibratesession"));
        // The session query spans review objects, returning rows 91 and 93 of session 5.
        assertEquals(List.of(91L, 93L), ids(new OnlineCalibrationQueryService().getOnlineCalibrationOriginalData(5L)));
        // An id with no record is expected to give null.
        assertNull(new OnlineCalibrationQueryService().getOnlineCalibration(99L));
    }

    @Test
    void j43_adjustedCountPerSession() {
        // Each triple is session, calibratebefore and calibrateresult, seeded as ids 90 to 93. In
        // session 5 only the A→B row counts as adjusted: an unchanged A/A and an empty result ""
        // do not.
        Object[][] recs = {{5L, "A", "B"}, {5L, "A", "A"}, {5L, "A", ""}, {6L, "A", "A"}};
        for (int i = 0; i < recs.length; i++) {
            TestData.put("oatr_onlinecalibration", 90 + i, "calibratesession", recs[i][0], "calibratebefore", recs[i][1], "calibrateresult", recs[i][2]);
        }
        // Session 6 has no adjusted row and is left out of the map rather than mapped to 0.
        assertEquals(Map.of(5L, 1), new OnlineCalibrationQueryService().queryCalibrationSessionAdjustNum(List.of(5L, 6L)));
    }
}
