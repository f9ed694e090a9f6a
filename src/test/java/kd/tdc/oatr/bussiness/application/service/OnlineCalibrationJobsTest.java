/*
 * Tests OnlineCalibrationApplicationService over the in-memory TestData store. Review objects
 * carry talent-map positions in entryentity_map (current) and entryentity_mapbefore (earlier),
 * keyed here by talent map id "11". Each oatr_onlinecalibration record links a calibration session
 * to a review object and holds its before value and result. The tests follow the calibration flow:
 * syncing records for a session, beginning it so before values are filled, and finishing it so
 * results are written back to the objects. They then read history from ended sessions and check
 * the conversions between path and position strings.
 */
package kd.tdc.oatr.bussiness.application.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum.*;
import static kd.tdc.oatr.common.constants.enums.ObjectStatusEnum.GOING_CHECK;
import static kd.tdc.oatr.common.constants.enums.ObjectStatusEnum.GOING_UNCHECK;

class OnlineCalibrationJobsTest {

    private final OnlineCalibrationApplicationService service = new OnlineCalibrationApplicationService();

    @BeforeEach
    void setUp() {
        TestData.reset();
        // User 501 is what the service is expected to write as creator and modifier.
        RequestContext.get().setCurrUserId(501L);
    }

    // review object with employee 800+id, optional map row and pre-map row for key "11"
    static DynamicObject object(long id, String map, String before, Object... pairs) {
        // The object is saved through HRBaseServiceHelper so the service's loads see it; j33 calls
        // this again for id 7 to change the stored map value.
        DynamicObject o = TestData.create("oatr_reviewobject", id, pairs);
        // The employee id is 800 plus the object id; for example, object 7 gets employee 807,
        // which j32 asserts on the created record.
        o.set("employee", 800 + id);
        if (map != null) {
            TestData.row(o, "entryentity_map", "mapkey", "11", "mapvalue", map);
        }
        if (before != null) {
            TestData.row(o, "entryentity_mapbefore", "mapbeforekey", "11", "mapbeforevalue", before);
        }
        new HRBaseServiceHelper("oatr_reviewobject").saveOne(o);
        return o;
    }

    /**
     * Loads every record of one session, keyed by review object id. Collectors.toMap throws on a
     * duplicate key, so two records for the same object in one session fail the test.
     */
    static Map<Long, DynamicObject> records(long session) {
        return Arrays.stream(DataStore.load("oatr_onlinecalibration", new QFilter("calibratesession", "=", session).toArray(), null, 0))
                .collect(Collectors.toMap(r -> r.getLong("reviewobject.id"), r -> r));
    }

    /**
     * GregorianCalendar months are zero-based, so day(2024, 6, 10) passes month 5 for June.
     */
    static Date day(int y, int m, int d) {
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    @Test
    void j32_syncCreatesMissingRecordsAndDropsLeftOnes() {
        // Object 7 has a current position "3-B" and object 8 only an earlier one "2-C". Record 90
        // belongs to object 9, which is not in the synced list and must be dropped.
        object(7, "3-B", null);
        object(8, null, "2-C");
        TestData.put("oatr_onlinecalibration", 90L, "calibratesession", 5L, "reviewobject", 9L);
        // The arguments are activity 100, session 5, the review object ids and talent map "11".
        service.syncOnlineCalibrationData(100, 5, List.of(7L, 8L), "11");
        Map<Long, DynamicObject> recs = records(5);
        assertEquals(List.of(7L, 8L), recs.keySet().stream().sorted().toList());
        // The before value comes from the current map row when one exists, otherwise from the
        // pre-map row.
        assertEquals("3-B", recs.get(7L).getString("calibratebefore"));
        assertEquals("2-C", recs.get(8L).getString("calibratebefore"));
        assertEquals(807L, recs.get(7L).getLong("employee.id"));
        assertEquals(100L, recs.get(7L).getLong("reviewactivity.id"));
        assertEquals(501L, recs.get(7L).getLong("creator.id"));
        assertEquals(501L, recs.get(7L).getLong("modifier.id"));
        // A second sync with the same ids creates no duplicate records.
        service.syncOnlineCalibrationData(100, 5, List.of(7L, 8L), "11");
        assertEquals(2, records(5).size());
        // An empty id list removes every record of the session.
        service.syncOnlineCalibrationData(100, 5, List.of(), "11");
        assertTrue(records(5).isEmpty());
    }

    @Test
    void j33_beginStartsSessionAndFillsBeforeValues() {
        DynamicObject act = TestData.create("oatr_reviewactivity", 100L);
        // Talent map entry 11, with axis dimensions 300 and 301, matches the session's talentmap
        // "11".
        TestData.row(act, "talentmapentry", "id", 11L, "xaxisdim", 300L, "yaxisdim", 301L);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
        TestData.put("oatr_calibratesession", 5L, "reviewactivity", 100L, "calibratestatus", WAIT_START.getCode(), "talentmap", "11");
        object(7, "3-B", null);
        TestData.put("oatr_onlinecalibration", 91L, "calibratesession", 5L, "reviewobject", 7L);
        // Beginning moves the session from WAIT_START to GOING and copies object 7's current
        // position into the record.
        service.beginCalibrate(List.of(TestData.get("oatr_onlinecalibration", 91L)));
        assertEquals(GOING.getCode(), TestData.get("oatr_calibratesession", 5L).getString("calibratestatus"));
        assertEquals("3-B", TestData.get("oatr_onlinecalibration", 91L).getString("calibratebefore"));
        // Once a before value is filled, a second begin keeps "3-B" even though object 7 now sits
        // at "1-A".
        object(7, "1-A", null);
        service.beginCalibrate(List.of(TestData.get("oatr_onlinecalibration", 91L)));
        assertEquals("3-B", TestData.get("oatr_onlinecalibration", 91L).getString("calibratebefore"));
    }

    @Test
    void j34_finishWritesResultsBackAndEndsSession() {
        TestData.put("oatr_calibratesession", 5L, "calibratestatus", GOING.getCode(), "talentmap", "11");
        // Object 7 has no position and is unchecked; object 8 sits at "1-A" and is already
        // checked.
        object(7, null, null, "reviewstatus", GOING_UNCHECK.getCode());
        object(8, "1-A", null, "reviewstatus", GOING_CHECK.getCode());
        // Record 91 has an empty result and record 92 the result "3-B"; both started from "2-C".
        TestData.put("oatr_onlinecalibration", 91L, "calibratesession", 5L, "reviewobject", 7L, "calibrateresult", "", "calibratebefore", "2-C");
        TestData.put("oatr_onlinecalibration", 92L, "calibratesession", 5L, "reviewobject", 8L, "calibrateresult", "3-B", "calibratebefore", "2-C");
        service.finishCalibrate(List.of(TestData.get("oatr_onlinecalibration", 91L), TestData.get("oatr_onlinecalibration", 92L)));
        DynamicObject r1 = TestData.get("oatr_onlinecalibration", 91L);
        // An empty result falls back to the before value, and the record is marked as modified by
        // user 501. Record 92 already had a result, and its modifytime stays null.
        assertEquals("2-C", r1.getString("calibrateresult"));
        assertEquals(501L, r1.getLong("modifier.id"));
        assertNull(TestData.get("oatr_onlinecalibration", 92L).getDate("modifytime"));
        // Each object ends with a single map row for key "11" that holds the record's result and
        // session 5. Object 8's "1-A" is thus replaced, and both objects end in GOING_CHECK.
        for (Object[] exp : new Object[][]{{7L, "2-C"}, {8L, "3-B"}}) {
            DynamicObject o = TestData.get("oatr_reviewobject", (Long) exp[0]);
            assertEquals(GOING_CHECK.getCode(), o.getString("reviewstatus"));
            assertEquals(1, o.getDynamicObjectCollection("entryentity_map").size());
            DynamicObject row = o.getDynamicObjectCollection("entryentity_map").get(0);
            assertEquals("11", row.getString("mapkey"));
            assertEquals(exp[1], row.getString("mapvalue"));
            assertEquals(5L, row.getLong("calibratesession.id"));
        }
        // Finishing the records ends the session.
        assertEquals(END.getCode(), TestData.get("oatr_calibratesession", 5L).getString("calibratestatus"));
    }

    @Test
    void j46_historyFromEarlierEndedSessionsNewestFirst() {
        // Session 5 is the current one. Sessions 3 and 4 ended before it and form the history.
        // Session 6 also ended but has a later id and modifytime than session 5, and session 2 is
        // still GOING, so both are left out.
        TestData.put("oatr_calibratesession", 5L, "calibratestatus", GOING.getCode(), "talentmap", "11", "modifytime", day(2024, 6, 10));
        TestData.put("oatr_calibratesession", 3L, "name", "Q1", "calibratestatus", END.getCode(), "talentmap", "11", "modifytime", day(2024, 3, 1));
        TestData.put("oatr_calibratesession", 4L, "name", "Q2", "calibratestatus", END.getCode(), "talentmap", "11", "modifytime", day(2024, 5, 1));
        TestData.put("oatr_calibratesession", 6L, "name", "Q3", "calibratestatus", END.getCode(), "talentmap", "11", "modifytime", day(2024, 7, 1));
        TestData.put("oatr_calibratesession", 2L, "name", "Q0", "calibratestatus", GOING.getCode(), "talentmap", "11", "modifytime", day(2024, 1, 1));
        Object[][] recs = {{3L, "2-C", "3-B", "r1"}, {4L, "3-B", "1-A", "r2"}, {6L, "1-A", "1-A", "r3"}, {2L, "1-A", "2-C", "r0"}};
        for (Object[] r : recs) {
            // The record id is 90 plus the session id, for example 93 for session 3.
            TestData.put("oatr_onlinecalibration", 90 + (Long) r[0], "calibratesession", r[0], "reviewobject", 7L,
                    "calibratebefore", r[1], "calibrateresult", r[2], "calibratereason", r[3]);
        }
        // Object 8 has no records and is absent from the result. Object 7's entries run newest
        // first, so Q2 (May) comes before Q1 (March).
        Map<Long, List<Map<String, String>>> history = service.queryCalibrationHistory(5L, "11", List.of(7L, 8L));
        assertEquals(Map.of(7L, List.of(
                Map.of("sessionName", "Q2", "beforeCalibrate", "3-B", "calibrateResult", "1-A", "calibrateReason", "r2"),
                Map.of("sessionName", "Q1", "beforeCalibrate", "2-C", "calibrateResult", "3-B", "calibrateReason", "r1"))), history);
    }

    @Test
    void j47_beforeValuesPreferMapThenPreMapThenEmpty() {
        // Object 7 has only a pre-map row, object 8 has both rows, and object 9 has a current row
        // for another key, "12".
        DynamicObject o7 = TestData.create("oatr_reviewobject", 7L);
        TestData.row(o7, "entryentity_mapbefore", "mapbeforekey", "11", "mapbeforevalue", "2-C");
        DynamicObject o8 = TestData.create("oatr_reviewobject", 8L);
        TestData.row(o8, "entryentity_map", "mapkey", "11", "mapvalue", "3-B");
        TestData.row(o8, "entryentity_mapbefore", "mapbeforekey", "11", "mapbeforevalue", "2-C");
        DynamicObject o9 = TestData.create("oatr_reviewobject", 9L);
        TestData.row(o9, "entryentity_map", "mapkey", "12", "mapvalue", "1-A");
        // The current position wins over the earlier one, and the earlier one is used when no
        // current row exists. A missing key "11" gives an empty string.
        assertEquals(Map.of(7L, "2-C", 8L, "3-B", 9L, ""), service.getCalibrateResultBefore(new DynamicObject[]{o7, o8, o9}, "11"));
    }

    @Test
    void j48_pathAndPositionConvert() {
        // A path "name(n)" becomes the position "n-name", and back again.
        assertEquals("1-绩效拉升至最优秀", service.transCalibratePathToPosition("绩效拉升至最优秀(1)"));
        assertEquals("绩效待提升(1)", service.transCalibratePositionToPath("1-绩效待提升"));
        // Only the first dash separates the number, so "1-A-B" keeps "A-B" as the name.
        assertEquals("A-B(1)", service.transCalibratePositionToPath("1-A-B"));
        // Input without the expected shape, null, or an empty name all convert to an empty string.
        assertEquals("", service.transCalibratePathToPosition("Top"));
        assertEquals("", service.transCalibratePathToPosition(null));
        assertEquals("", service.transCalibratePositionToPath("1-"));
    }
}
