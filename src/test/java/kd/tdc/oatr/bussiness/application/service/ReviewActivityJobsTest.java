/*
 * Tests ReviewActivityApplicationService over the in-memory TestData store. Each test seeds rows
 * with put, create and row, calls one service method, and reads the store back through get or
 * through HRBaseServiceHelper loads via the all and objs helpers. A review object counts as joined
 * when it has a reviewgroup. Several cases hinge on that split: not-joined objects are rebuilt or
 * deleted from the activity's person scope, while joined ones are kept and flagged. The methods
 * covered run from saving an activity and its usage counters, through refreshing and generating
 * review objects, to writing calibration results and collaborator data.
 */
package kd.tdc.oatr.bussiness.application.service;

import static kd.tdc.oatr.bussiness.TestData.create;
import static kd.tdc.oatr.bussiness.TestData.get;
import static kd.tdc.oatr.bussiness.TestData.put;
import static kd.tdc.oatr.bussiness.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReviewActivityJobsTest {

    private static final String OBJ = "oatr_reviewobject";
    private final ReviewActivityApplicationService svc = new ReviewActivityApplicationService();

    @BeforeEach
    void setUp() {
        // Each test seeds its own rows after this reset.
        TestData.reset();
    }

    /**
     * Loads the entity's rows with only the given filters; with no filters it loads every row,
     * which the counts in j01 and j06 rely on.
     */
    private static DynamicObject[] all(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).load("id", filters);
    }

    private static DynamicObject[] objs(long activityId) {
        return all(OBJ, new QFilter("reviewactivity", "=", activityId));
    }

    /**
     * The operate option variables are checked as Base64-encoded UTF-8 text, so they are decoded
     * before matching.
     */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    // a talent file passing the primary/current/not-deleted checks of the talent-file queries
    private static void talentFile(long id, long empId) {
        // All talent files share assignment 1 and employee-position relation 1; each call puts
        // these same rows again.
        put("assignments", 1, "isprimary", "1", "assignmentstatus", "1", "isdeleted", "0");
        put("hrpi_empposorgrel", 1, "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0", "company", 1L, "adminorg", 10L);
        put("tdcs_talentfile", id, "employee", empId, "assignment", 1L, "empposrel", 1L, "datastatus", "1");
    }

    @Test
    void j01_newActivityGetsDefaultGroupAndCounts() {
        // Template 7 has been used 2 times and plan 3 holds 5 activities; saving a new activity
        // raises these to 3 and 6.
        put("oatr_reacttpl", 7, "actusednum", 2);
        put("oatr_reviewplans", 3, "activitynum", 5);
        OperateOption option = OperateOption.create();
        svc.saveReviewActivity(create("oatr_reviewactivity", 100, "activitytemplate", 7L, "reviewplan", 3L), option);
        DynamicObject[] groups = all("oatr_reviewgroup", new QFilter("reviewactivity", "=", 100L));
        assertEquals(1, groups.length);
        DynamicObject g = groups[0];
        // A new activity gets exactly one default group: number default, sortnum 1, enabled,
        // status C.
        assertEquals("default|1|1|C|默认盘点组", String.join("|", g.getString("number"), g.getString("sortnum"),
                g.getString("enable"), g.getString("status"), g.getString("name")));
        assertEquals(3, get("oatr_reacttpl", 7).getInt("actusednum"));
        assertEquals(6, get("oatr_reviewplans", 3).getInt("activitynum"));
        // For each counter, the option records a key ending in pkValue 7 or 3 with the count 1.
        assertTrue(decode(option.getVariableValue("update_num_flagactivitytemplate", "")).endsWith("\"pkValue\":7}:1}"));
        assertTrue(decode(option.getVariableValue("update_num_flagreviewplan", "")).endsWith("\"pkValue\":3}:1}"));
        // This call does not write the activity row itself to the store.
        assertNull(get("oatr_reviewactivity", 100));
    }

    @Test
    void j01_storedActivityDropsRemovedTalentMapData() {
        // Activity 100 is stored with talent maps 11 and 12 before the edit below removes 12.
        DynamicObject act = create("oatr_reviewactivity", 100, "activitytemplate", 7L, "reviewplan", 3L);
        row(act, "talentmapentry", "id", 11L);
        row(act, "talentmapentry", "id", 12L);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
        put("oatr_reacttpl", 7, "actusednum", 2);
        put("oatr_reviewplans", 3, "activitynum", 5);
        // Object 7 is joined (group 5) and holds positions for both maps, plus a pre-map row for
        // 12.
        DynamicObject o = create(OBJ, 7, "reviewactivity", 100L, "reviewgroup", 5L);
        row(o, "entryentity_map", "mapkey", "11", "mapvalue", "1-A");
        row(o, "entryentity_map", "mapkey", "12", "mapvalue", "2-B");
        row(o, "entryentity_mapbefore", "mapbeforekey", "12", "mapbeforevalue", "2-C");
        new HRBaseServiceHelper(OBJ).saveOne(o);
        String wait = CalibrateSessionStatusEnum.WAIT_START.getCode();
        // Session 40 points at map 12 and session 41 at map 11.
        put("oatr_calibratesession", 40, "reviewactivity", 100L, "calibratestatus", wait, "talentmap", "12");
        put("oatr_calibratesession", 41, "reviewactivity", 100L, "calibratestatus", wait, "talentmap", "11");

        DynamicObject edited = get("oatr_reviewactivity", 100);
        edited.getDynamicObjectCollection("talentmapentry").removeIf(r -> r.getLong("id") == 12L);
        OperateOption option = OperateOption.create();
        svc.saveReviewActivity(edited, option);

        // After saving without map 12, object 7 loses both its current and its earlier rows for
        // 12. Session 40's talentmap is cleared, while session 41 keeps "11".
        DynamicObject saved = get(OBJ, 7);
        assertEquals(List.of("11"), saved.getDynamicObjectCollection("entryentity_map").stream()
                .map(r -> r.getString("mapkey")).collect(Collectors.toList()));
        assertTrue(saved.getDynamicObjectCollection("entryentity_mapbefore").isEmpty());
        assertNull(get("oatr_calibratesession", 40).get("talentmap"));
        assertEquals("11", get("oatr_calibratesession", 41).getString("talentmap"));
        // A stored activity gets no default group and leaves both counters unchanged, so the plan
        // flag decodes to an empty JSON object.
        assertEquals(0, all("oatr_reviewgroup").length);
        assertEquals(2, get("oatr_reacttpl", 7).getInt("actusednum"));
        assertEquals(5, get("oatr_reviewplans", 3).getInt("activitynum"));
        assertEquals("{}", decode(option.getVariableValue("update_num_flagreviewplan", "")));
        // The participant count is recomputed as 1, the single joined object 7.
        assertEquals(1, get("oatr_reviewactivity", 100).getInt("reviewpernum"));
    }

    @Test
    void j02_templateChangeRunsUpdateOrInit() {
        put("oatr_reviewactivity", 100, "name", "a");
        List<String> calls = new ArrayList<>();
        DynamicObject stored = get("oatr_reviewactivity", 100);
        // For a stored activity with only its name changed, the update callback runs.
        stored.set("name", "b");
        svc.activityTemplateChangeRun(stored, null, (a, t) -> calls.add("init"), (a, t) -> calls.add("upd"));
        // Once contentchangetime is set, the init callback runs instead.
        stored.set("contentchangetime", new Date());
        svc.activityTemplateChangeRun(stored, null, (a, t) -> calls.add("init"), (a, t) -> calls.add("upd"));
        DynamicObject fresh = create("oatr_reviewactivity", 101);
        // A new activity runs neither callback, and activityUpdate runs its callback only for the
        // stored activity; this gives the three recorded calls.
        svc.activityTemplateChangeRun(fresh, null, (a, t) -> calls.add("init"), (a, t) -> calls.add("upd"));
        svc.activityUpdate(fresh, a -> calls.add("new"));
        svc.activityUpdate(stored, a -> calls.add("stored"));
        assertEquals(List.of("upd", "init", "stored"), calls);
    }

    private void scopeData(String scopeJson) {
        // Scope mapping "01" ties the filter field gender to hrpi_employee.
        put("oatr_personscopemapping", 1, "number", "01", "metadataname", "hrpi_employee", "fieldmetadataname", "gender");
        long[] emps = {900, 901, 902, 903};
        for (int i = 0; i < 4; i++) {
            // Employees 900–902 have gender 1 and 903 has gender 2; talent files 5–8 follow the
            // same order.
            put("hrpi_employee", emps[i], "gender", i < 3 ? "1" : "2", "datastatus", "1", "iscurrentversion", "1");
            talentFile(5 + i, emps[i]);
        }
        put("oatr_reviewactivity", 100, "perscopefilter_tag", scopeJson);
        // Object 1 is joined (group 5) on file 5; object 4 is not joined and sits on file 8.
        put(OBJ, 1, "reviewactivity", 100L, "talentfile", 5L, "reviewgroup", 5L);
        put(OBJ, 4, "reviewactivity", 100L, "talentfile", 8L);
    }

    @Test
    void j03_refreshKeepsJoinedDeletesOutOfScopeAndAddsNew() {
        // The filter keeps gender 1, so files 5, 6 and 7 are in scope and file 8 is not.
        scopeData("{\"filterRow\":[{\"fieldName\":\"gender\",\"compareType\":\"=\",\"value\":\"1\"}]}");
        DynamicObject o1 = get(OBJ, 1);
        // This stale out-of-scope flag on joined object 1 must be cleared, since file 5 is in
        // scope.
        row(o1, "errormsgentry", "errormsgtype", "objNotPersonScope", "errormsgcontent", "x");
        new HRBaseServiceHelper(OBJ).saveOne(o1);
        svc.refreshReviewObjectByActivityConfig(100);
        assertTrue(get(OBJ, 1).getDynamicObjectCollection("errormsgentry").isEmpty());
        // Object 4 is not joined and its file 8 is out of scope, so it is deleted.
        assertNull(get(OBJ, 4));
        DynamicObject[] fresh = Arrays.stream(objs(100)).filter(o -> o.getLong("id") != 1L).toArray(DynamicObject[]::new);
        // New objects are made only for in-scope files that lack one, here 6 and 7, since file 5
        // already has object 1.
        assertEquals(List.of(6L, 7L), Arrays.stream(fresh).map(o -> o.getLong("talentfile.id")).sorted().collect(Collectors.toList()));
        String unIn = ObjectStatusEnum.UN_IN.getCode();
        for (DynamicObject o : fresh) {
            // Each new object starts not joined: both statuses UN_IN, enabled, and no group (id
            // 0).
            assertEquals(unIn + unIn + "1" + 0, o.getString("reviewstatus") + o.getString("status") + o.getString("enable") + o.getLong("reviewgroup.id"));
        }
    }

    @Test
    void j03_noScopeDeletesNotJoinedAndFlagsJoined() {
        scopeData(null);
        // With no scope filter, not-joined object 4 is deleted and nothing is added, while joined
        // object 1 stays and gets one out-of-scope error row.
        svc.refreshReviewObjectByActivityConfig(100);
        assertEquals(1, objs(100).length);
        DynamicObjectCollection rows = get(OBJ, 1).getDynamicObjectCollection("errormsgentry");
        assertEquals(1, rows.size());
        assertEquals("objNotPersonScope", rows.get(0).getString("errormsgtype"));
    }

    @Test
    void j04_joinedObjectsFlaggedByScope() {
        DynamicObject o1 = create(OBJ, 1, "talentfile", 5L, "reviewgroup", 5L);
        row(o1, "errormsgentry", "errormsgtype", "objNotPersonScope", "errormsgcontent", "x");
        new HRBaseServiceHelper(OBJ).saveOne(o1);
        put(OBJ, 2, "talentfile", 7L, "reviewgroup", 5L);
        // Talent file 5 is in the passed scope list, so object 1's old error row is removed.
        // Object 2's file 7 is not in the list, so it gains one error row with the out-of-scope
        // type and text.
        svc.joinedReviewObjMarkErrorInfo(100, List.of(5L), List.of(get(OBJ, 1), get(OBJ, 2)));
        assertTrue(get(OBJ, 1).getDynamicObjectCollection("errormsgentry").isEmpty());
        DynamicObjectCollection rows = get(OBJ, 2).getDynamicObjectCollection("errormsgentry");
        assertEquals(1, rows.size());
        assertEquals("objNotPersonScope|不再符合盘点人员适用范围",
                rows.get(0).getString("errormsgtype") + "|" + rows.get(0).getString("errormsgcontent"));
    }

    @Test
    void j05_notJoinedObjectsBuiltFromTalentFiles() {
        // File 5 links employee 900 to position relation 1, to user 4000 and to superior 901; file
        // 6 has employee 902 with none of these.
        put("hrpi_employee", 900, "name", "张三", "empnumber", "E001");
        put("hrpi_empposorgrel", 1, "company", 1L, "adminorg", 10L, "position", 20L, "job", 30L);
        put("tdcs_talentfile", 5, "employee", 900L, "empposrel", 1L);
        put("tdcs_talentfile", 6, "employee", 902L);
        IEmployeeService.EMP_USERS.put(900L, 4000L);
        IEmployeeService.SUPERIORS.put(900L, List.of(901L));
        List<DynamicObject> res = svc.generatorNotJoinedReviewObject(
                new DynamicObject[]{get("tdcs_talentfile", 5), get("tdcs_talentfile", 6)}, 100L);
        DynamicObject o = res.get(0);
        // Objects come back with an id but unsaved, not marked as loaded from the database.
        assertTrue(o.getLong("id") != 0 && !o.getDataEntityState().getFromDatabase());
        String unIn = ObjectStatusEnum.UN_IN.getCode();
        // The expected fields, in order: name and number from the employee, the file and its
        // employee, the user, and the activity. Then come both statuses UN_IN, enabled, superior
        // 901 as evaluator, the organisation ids from relation 1, and no group.
        assertEquals("张三|E001|5|900|4000|100|" + unIn + "|" + unIn + "|1|901|1|10|20|30|0",
                Arrays.stream(new String[]{"name", "number", "talentfile.id", "employee.id", "user.id", "reviewactivity.id",
                        "status", "reviewstatus", "enable", "superevalemp.id", "company.id", "adminorg.id", "position.id",
                        "job.id", "reviewgroup.id"}).map(p -> p.endsWith(".id") ? String.valueOf(o.getLong(p)) : o.getString(p))
                        .collect(Collectors.joining("|")));
        DynamicObject bare = res.get(1);
        // For file 6, the company, admin org and evaluator ids sum to 0.
        assertEquals(0L, bare.getLong("company.id") + bare.getLong("adminorg.id") + bare.getLong("superevalemp.id"));
        // An empty array gives an empty list.
        assertTrue(svc.generatorNotJoinedReviewObject(new DynamicObject[0], 100L).isEmpty());
    }

    @Test
    void j06_onlyNotJoinedObjectsOfActivityDeleted() {
        put(OBJ, 1, "reviewactivity", 100L);
        put(OBJ, 2, "reviewactivity", 100L, "reviewgroup", 5L);
        put(OBJ, 3, "reviewactivity", 101L);
        // Only object 1 belongs to activity 100 and has no group; joined object 2 and object 3 of
        // activity 101 stay.
        svc.deleteNotJoinedObj(100);
        assertNull(get(OBJ, 1));
        assertEquals(2, all(OBJ).length);
    }

    @Test
    void j07_participantCountIsJoinedObjects() {
        put("oatr_reviewactivity", 100, "reviewpernum", 2);
        for (long i = 1; i <= 3; i++) {
            put(OBJ, i, "reviewactivity", 100L, "reviewgroup", 5L);
        }
        put(OBJ, 4, "reviewactivity", 100L);
        put(OBJ, 5, "reviewactivity", 101L, "reviewgroup", 5L);
        // The stored count 2 is replaced by 3. Objects 1–3 are joined in activity 100, while
        // object 4 has no group and object 5 is in activity 101.
        svc.updateReviewPersonNumber(100);
        assertEquals(3, get("oatr_reviewactivity", 100).getInt("reviewpernum"));
    }

    @Test
    void j08_calibratedPositionWrittenAndStatusMoved() {
        DynamicObject o7 = create(OBJ, 7, "reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
        row(o7, "entryentity_map", "mapkey", "11", "mapvalue", "1-A");
        row(o7, "entryentity_mapbefore", "mapbeforekey", "11", "mapbeforevalue", "1-A");
        DynamicObject o8 = create(OBJ, 8, "reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode());
        row(o8, "entryentity_map", "mapkey", "11", "mapvalue", "2-C");
        new HRBaseServiceHelper(OBJ).save(new DynamicObject[]{o7, o8});
        // The arguments are the object ids, new positions by id, talent map "11" and session 5.
        // Object 7 has a new position "3-B", recorded with session 5. Object 8 has none and keeps
        // "2-C" with no session. Both move from GOING_UNCHECK to GOING_CHECK.
        svc.updateCalibrateResult(List.of(7L, 8L), Map.of(7L, "3-B"), "11", 5);
        for (long id : new long[]{7, 8}) {
            DynamicObject o = get(OBJ, id);
            assertEquals(ObjectStatusEnum.GOING_CHECK.getCode(), o.getString("reviewstatus"));
            DynamicObjectCollection rows = o.getDynamicObjectCollection("entryentity_map");
            assertEquals(1, rows.size());
            assertEquals(id == 7 ? "11|3-B|5" : "11|2-C|0", rows.get(0).getString("mapkey") + "|"
                    + rows.get(0).getString("mapvalue") + "|" + rows.get(0).getLong("calibratesession.id"));
        }
        // Object 7's earlier row is kept.
        assertEquals("11", get(OBJ, 7).getDynamicObjectCollection("entryentity_mapbefore").get(0).getString("mapbeforekey"));
    }

    @Test
    void j09_finalResultsAppendedForEndedObjects() {
        // Activity 100 has talent maps 11 and 12. Objects 7 (END) and 8 (GOING_CHECK) each hold a
        // current "3-B" for map 11 with session 5, and an earlier "2-C" for map 12.
        DynamicObject act = create("oatr_reviewactivity", 100);
        row(act, "talentmapentry", "id", 11L);
        row(act, "talentmapentry", "id", 12L);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
        for (long id : new long[]{7, 8}) {
            DynamicObject o = create(OBJ, id, "reviewactivity", 100L,
                    "reviewstatus", (id == 7 ? ObjectStatusEnum.END : ObjectStatusEnum.GOING_CHECK).getCode());
            row(o, "entryentity_map", "mapkey", "11", "mapvalue", "3-B", "calibratesession", 5L);
            row(o, "entryentity_mapbefore", "mapbeforekey", "12", "mapbeforevalue", "2-C");
            new HRBaseServiceHelper(OBJ).saveOne(o);
        }
        svc.updateReviewObjReviewResult(List.of(100L));
        // Only the ended object gets result rows, one per map: the current row for 11 with its
        // session, and the earlier row for 12 with no session.
        assertEquals(List.of("11|3-B|5", "12|2-C|0"), get(OBJ, 7).getDynamicObjectCollection("entryentity_mapres").stream()
                .map(r -> r.getString("mapkeyres") + "|" + r.getString("mapvalueres") + "|" + r.getLong("calibratesessionres.id"))
                .collect(Collectors.toList()));
        assertTrue(get(OBJ, 8).getDynamicObjectCollection("entryentity_mapres").isEmpty());
    }

    @Test
    void j18_talentFilesJoinGroupWithLatestPerfLevel() {
        DynamicObject act = create("oatr_reviewactivity", 100, "activitystatus", ActivityStatusEnum.WAIT_START.getCode());
        // Dimension 300 uses scheme 50, whose data source is target performance.
        row(act, "dimesionentry", "reviewdimension", 300L, "evaluationscheme", 50L);
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
        put("oatr_evascheme", 50, "datasource", DataSourceEnum.TARGET_PERF.getValue());
        talentFile(5, 900);
        // new Date(122, 0, 1) and new Date(123, 0, 1) count years from 1900, giving 2022 and 2023;
        // the 2023 level A is the latest.
        put("hrpi_perfresult", 1, "employee", 900L, "period", "Y", "assignment", 1L, "assessleveltext", "B", "year", new Date(122, 0, 1));
        put("hrpi_perfresult", 2, "employee", 900L, "period", "Y", "assignment", 1L, "assessleveltext", "A", "year", new Date(123, 0, 1));
        // Object 70 already exists in activity 100 without a group.
        put(OBJ, 70, "reviewactivity", 100L, "talentfile", 7L, "employee", 901L, "reviewstatus", ObjectStatusEnum.UN_IN.getCode());
        // The pair holds the talent files to create objects for and the ids of existing objects;
        // both end up in group 5.
        svc.generatorReviewObject(Pair.of(List.of(5L), List.of(7L)), 100L, 5L);
        DynamicObject[] joined = all(OBJ, new QFilter("reviewgroup", "=", 5L));
        assertEquals(2, joined.length);
        for (DynamicObject o : joined) {
            // Both objects get WAIT_START review and evaluation status. Only the newly created
            // object gets a dimension row, with value and original value A taken from the latest
            // result.
            assertEquals(ObjectStatusEnum.WAIT_START.getCode() + SuperEvalStatusEnum.WAIT_START.getCode(),
                    o.getString("reviewstatus") + o.getString("superevalstatus"));
            DynamicObjectCollection dims = o.getDynamicObjectCollection("entryentity_dimension");
            if (o.getLong("id") == 70L) {
                assertTrue(dims.isEmpty());
            } else {
                assertEquals("300|A|A", dims.get(0).getLong("dimension.id") + "|" + dims.get(0).getString("dimensionvalue")
                        + "|" + dims.get(0).getString("dimorigvalue"));
            }
        }
        // reviewpernum counts both joined objects.
        assertEquals(2, get("oatr_reviewactivity", 100).getInt("reviewpernum"));
    }

    @Test
    void j21_collaboratorBusinessDataRecordedOnce() {
        // User 501 is an active collaborator of group 10 in activity 100.
        DynamicObject g = create("oatr_reviewgroup", 10, "reviewactivity", 100L);
        row(g, "entryentity", "collaborator", 501L, "colstatus", "1");
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(g);
        RequestContext.get().setCurrUserId(501L);
        svc.recordCollaborationBusinessData(100);
        // Recording twice as user 501 keeps a single row; user 999 is not a collaborator and adds
        // none.
        svc.recordCollaborationBusinessData(100);
        RequestContext.get().setCurrUserId(999L);
        svc.recordCollaborationBusinessData(100);
        DynamicObject[] rows = all("oatr_businessdatalist");
        assertEquals(1, rows.length);
        assertEquals("501|100", rows[0].getLong("user.id") + "|" + rows[0].getLong("reviewactivity.id"));
    }

    @Test
    void j22_collaboratorSeesPermittedGroupObjects() {
        put("users", 7, "number", "U7");
        // Objects 100 and 101 are both in group 1 of activity 50, where user 7 is an active
        // collaborator.
        put(OBJ, 100, "number", "O100", "reviewactivity", 50L, "reviewgroup", 1L);
        put(OBJ, 101, "number", "O101", "reviewactivity", 50L, "reviewgroup", 1L);
        DynamicObject g = create("oatr_reviewgroup", 1, "reviewactivity", 50L);
        row(g, "entryentity", "collaborator", 7L, "colstatus", "1");
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(g);
        // The data rule limits user 7 to object 100, so object 101 is left out of both results.
        PermissionServiceHelper.setDataRule(7L, OBJ, "47150e89000000ac", () -> new QFilter("id", "=", 100L));
        DynamicObject[] reviewObjs = objs(50);
        DynamicObject[] groups = new ReviewGroupService().listReviewGroupByActivity(50L);
        // The result is keyed by group, then by collaborator, down to the visible object ids.
        assertEquals(Map.of(1L, Map.of(7L, List.of(100L))),
                svc.getColReviewObjectList(reviewObjs, groups, svc.getGroupReviewObjMap(50L)));
        List<CollaboratorObject> res = svc.getCollaboratorObjects(reviewObjs, groups);
        assertEquals(1, res.size());
        CollaboratorObject c = res.get(0);
        // Each entry pairs the collaborator's id and number with the object's id and number.
        assertEquals("7|U7|100|O100", c.getCollaboratorId() + "|" + c.getCollaboratorNumber() + "|"
                + c.getReviewObjectId() + "|" + c.getReviewObjectNumber());
    }
}
