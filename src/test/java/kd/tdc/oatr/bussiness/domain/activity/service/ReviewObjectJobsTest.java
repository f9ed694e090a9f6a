/*
 * Tests review-object and review-activity services against records seeded through TestData. The
 * areas covered are group membership, per-activity counts, saving and deleting, rebuilding the
 * admin-org tree per activity, status checks, permission filtering, and building questionnaire
 * items. Each test seeds entities with put, create and row, calls one service, and compares sorted
 * id lists or "|"-joined field strings so that load order does not matter.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static kd.tdc.oatr.bussiness.TestData.create;
import static kd.tdc.oatr.bussiness.TestData.put;
import static kd.tdc.oatr.bussiness.TestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.common.bo.questionnaire.QuestionnaireConfigItem;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.common.enums.DataSourceEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReviewObjectJobsTest {

    private static final String OBJ = "oatr_reviewobject";
    private static final String ACT = "oatr_reviewactivity";
    private final ReviewObjectService objSvc = new ReviewObjectService();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static List<Long> ids(DynamicObject[] objs) {
        return Arrays.stream(objs).map(o -> o.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void j10_reviewGroupsOfObjectsDistinct() {
        // Two objects share group 5, and the result is expected to hold it only once, in the order
        // 5, 6.
        put(OBJ, 7, "reviewgroup", 5L);
        put(OBJ, 8, "reviewgroup", 5L);
        put(OBJ, 9, "reviewgroup", 6L);
        assertEquals(List.of(5L, 6L), new ReviewObjectQueryService().getReviewObjectReviewGroup(List.of(7L, 8L, 9L)));
    }

    @Test
    void j11_membershipAndCountsByActivity() {
        // Object 2 is the only object in activity 10 without a review group. It maps to true in
        // the first check, is left out of that activity's count of 3, and is the only not-joined
        // object.
        put(OBJ, 1, "reviewactivity", 10L, "reviewgroup", 5L);
        put(OBJ, 2, "reviewactivity", 10L);
        put(OBJ, 3, "reviewactivity", 10L, "reviewgroup", 5L);
        put(OBJ, 4, "reviewactivity", 10L, "reviewgroup", 6L);
        put(OBJ, 5, "reviewactivity", 11L, "reviewgroup", 7L);
        assertEquals(Map.of(1L, false, 2L, true), objSvc.listReviewObjectIsDelete(List.of(1L, 2L, 99L)));
        assertEquals(Map.of(10L, 3L, 11L, 1L), objSvc.getReviewObjectNumByActivity(List.of(10L, 11L)));
        assertEquals(List.of(2L), ids(objSvc.listNotJoinedReviewObjects(10L)));
        // An id with no stored object is simply absent from the map, so asking for it alone gives
        // an empty map.
        assertTrue(objSvc.listReviewObjectIsDelete(List.of(99L)).isEmpty());
    }

    @Test
    void j12_emptyObjectsSaveAndDeleteByPk() {
        List<DynamicObject> fresh = objSvc.generatorEmptyObjs(2);
        assertEquals(2, fresh.size());
        // The generated objects are marked as not loaded from the database before being saved.
        assertFalse(fresh.get(0).getDataEntityState().getFromDatabase());
        objSvc.save(fresh);
        put(OBJ, 4, "name", "O4");
        objSvc.delete(List.of(TestData.get(OBJ, 4)));
        // After the two new objects are saved and object 4 is deleted, two objects remain and 4 is
        // not among them.
        DynamicObject[] left = new HRBaseServiceHelper(OBJ).load("id", new QFilter[0]);
        assertEquals(2, left.length);
        assertFalse(ids(left).contains(4L));
    }

    private static String tree(DynamicObject r) {
        // Joins every tree column into one string, so a whole row can be compared at once. Null
        // columns render as "null".
        return String.join("|", r.getString("adminorgboid"), r.getString("adminorname"), r.getString("adminorgfid"),
                r.getString("adminstructfid"), r.getString("admstructlongnum"), r.getString("ishavereviewobjec"),
                r.getString("reviewobjectsum"), r.getString("status"), r.getString("enable"));
    }

    @Test
    void j13_adminOrgTreeRebuiltPerActivityStatus() {
        put(ACT, 100, "activitystatus", ActivityStatusEnum.END.getCode());
        put(ACT, 101, "activitystatus", ActivityStatusEnum.GOING.getCode());
        // Org 20 has long number "A!B" under org 10's "A". Each org's sourcevid becomes
        // adminstructfid in both activities' trees.
        put("haos_adminorgdetail", 10, "boid", 10L, "structnumber", "A", "structlongnumber", "A", "sourcevid", 110L,
                "name", "总部", "iscurrentversion", "1");
        put("haos_adminorgdetail", 20, "boid", 20L, "structnumber", "B", "structlongnumber", "A!B", "sourcevid", 120L,
                "name", "销售部", "iscurrentversion", "1");
        put(OBJ, 1, "reviewactivity", 100L, "adminorg", 20L, "reviewgroup", 5L);
        put(OBJ, 2, "reviewactivity", 100L, "adminorg", 20L, "reviewgroup", 5L);
        put(OBJ, 3, "reviewactivity", 101L, "adminorg", 20L, "reviewgroup", 6L);
        // Object 4 sits in org 10 but has no review group. Node 10 still reports false and 0,
        // while org 20 counts only grouped objects: 2 in ended activity 100 and 1 in activity 101.
        put(OBJ, 4, "reviewactivity", 100L, "adminorg", 10L);
        // This stale tree row of activity 100 must be removed when the tree is rebuilt.
        put("oatr_revactadmorgtree", 99, "reviewactivity", 100L, "adminorgboid", 30L);
        new ReviewActivityService().saveReviewObjAdminorgTree(List.of(100L, 101L));
        HRBaseServiceHelper treeHelper = new HRBaseServiceHelper("oatr_revactadmorgtree");
        String unIn = ObjectStatusEnum.UN_IN.getCode();
        for (long act : new long[]{100, 101}) {
            List<String> rows = Arrays.stream(treeHelper.load("id", new QFilter[]{new QFilter("reviewactivity", "=", act)}))
                    .map(ReviewObjectJobsTest::tree).sorted().collect(Collectors.toList());
            // The ended activity's nodes carry the org name and adminorgfid from the detail. The
            // running activity's nodes carry null and 0 for those two columns.
            assertEquals(act == 100 ? List.of("10|总部|110|110|A|false|0|" + unIn + "|1", "20|销售部|120|120|A!B|true|2|" + unIn + "|1")
                    : List.of("10|null|0|110|A|false|0|" + unIn + "|1", "20|null|0|120|A!B|true|1|" + unIn + "|1"), rows);
        }
        assertNull(TestData.get("oatr_revactadmorgtree", 99));
        // Long numbers are split at "!" and the distinct segments are kept in first-seen order.
        assertEquals(List.of("A", "B", "C", "D"), ReviewActivityService.getAllAdmOrgNumber(List.of("A!B!C", "A!B!D")));
    }

    @Test
    void j14_runningAndEndedChecks() {
        // A stopped activity is expected to count as ended.
        put(ACT, 100, "activitystatus", ActivityStatusEnum.STOP.getCode());
        ReviewActivityQueryService q = new ReviewActivityQueryService();
        // The end check accepts either an id or a loaded activity object.
        assertTrue(q.getReviewActivityEnd((Object) 100L));
        assertTrue(q.getReviewActivityIng(create(ACT, 1, "activitystatus", ActivityStatusEnum.GOING.getCode())));
        assertFalse(q.getReviewActivityEnd(create(ACT, 2, "activitystatus", ActivityStatusEnum.GOING.getCode())));
        // An unknown activity gives a null status and is not treated as ended.
        assertNull(q.getActivityStatus(404L));
        assertFalse(q.getReviewActivityEnd((Object) 404L));
    }

    @Test
    void j15_listActivitiesWithTalentMaps() {
        for (long id : new long[]{100, 101, 102}) {
            DynamicObject act = create(ACT, id, "number", "N" + id, "activitystatus", "A");
            // The default-map flag is stored as a Boolean, so the listing is expected to load this
            // entry with the activity.
            row(act, "talentmapentry", "isdefaultmap", true);
            new HRBaseServiceHelper(ACT).saveOne(act);
        }
        DynamicObjectCollection list = new ReviewActivityQueryService().listReviewActivity(List.of(100L, 101L));
        assertEquals(List.of("N100", "N101"), list.stream().map(a -> a.getString("number")).sorted().collect(Collectors.toList()));
        assertTrue(list.get(0).getDynamicObjectCollection("talentmapentry").get(0).getBoolean("isdefaultmap"));
        // A missing activity gives null rather than throwing.
        assertNull(new ReviewActivityService().getReviewActivity(404L));
    }

    @Test
    void j16_objectsFilteredByPermOrgsAndDataRule() {
        put("tdcs_talentfile", 5, "org", 1L);
        put("tdcs_talentfile", 6, "org", 2L);
        put(OBJ, 7, "reviewactivity", 100L, "talentfile", 5L);
        put(OBJ, 8, "reviewactivity", 100L, "talentfile", 6L);
        put(OBJ, 9, "reviewactivity", 100L, "talentfile", 5L);
        // User 1 may see org 1 only, and the data rule limits results to objects 7 and 8. Object
        // 8's talent file is in org 2 and object 9 fails the rule, so 7 alone remains.
        PermissionServiceHelper.setPermOrgs(1L, List.of(1L));
        PermissionServiceHelper.setDataRule(1L, OBJ, "47150e89000000ac", () -> new QFilter("id", "in", List.of(7L, 8L)));
        assertEquals(List.of(7L), ids(new ReviewActivityQueryService().getReviewObjectWithPerm(100L)));
    }

    @Test
    void j17_questionnaireItemsMergeSavedFlags() {
        put("oatr_reviewdimension", 100, "name", "绩效");
        put("oatr_evascheme", 50, "datasource", DataSourceEnum.TARGET_PERF.getValue());
        DynamicObject act = create(ACT, 1);
        row(act, "dimesionentry", "reviewdimension", 100L, "evaluationscheme", 50L);
        // An entry with no dimension is expected to produce no item.
        row(act, "dimesionentry");
        String eval = ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue();
        // The saved JSON turns refId 100 off. The item is then expected with editable and
        // mustInput false as well, although the JSON sets both true.
        List<QuestionnaireConfigItem> items = new QuestionnaireConfigService().buildConfigItems(
                act.getDynamicObjectCollection("dimesionentry"), eval + ",9",
                "[{\"contentType\":\"1\",\"refId\":\"100\",\"show\":false,\"editable\":true,\"mustInput\":true}]");
        assertEquals(List.of("绩效|1|" + DataSourceEnum.TARGET_PERF.getValue() + "|100|false|false|false", "优劣势|2|1|" + eval + "|true|true|false"),
                items.stream().map(i -> String.join("|", i.getContentName(), i.getContentType(), i.getDataSource(), i.getRefId(),
                        "" + i.isShow(), "" + i.isEditable(), "" + i.isMustInput())).collect(Collectors.toList()));
    }
}
