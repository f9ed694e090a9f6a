/*
 * Exercises the person-scope side of review activities against the TestData store: a stored JSON
 * condition becomes a QFilter, scope-field mappings become filter keys, and conditions select
 * talent-file ids, optionally narrowed by admin orgs. setUp rebuilds the same four employees,
 * their position-org relations and their talent files before every test, and some tests add rows
 * of their own on top. The static calculation tests use hand-built ReviewPersonSerchInfo objects
 * instead of stored data, to check how keyed id sets are intersected, united and swapped into SQL
 * text. Id lists whose order is not under test go through sorted before they are compared.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewPersonScopeConfigApplicationService;
import kd.tdc.oatr.common.bo.ReviewPersonSerchInfo;

class ReviewPersonScopeJobsTest {

    /**
     * GENDER_1 holds one row matching gender "1"; NO_SCOPE holds an empty filterRow, which the
     * assertions treat as no scope configured.
     */
    private static final String GENDER_1 = "{\"filterRow\":[{\"fieldName\":\"gender\",\"compareType\":\"=\",\"value\":\"1\"}]}";
    private static final String NO_SCOPE = "{\"filterRow\":[]}";

    private final ReviewActivityApplicationService app = new ReviewActivityApplicationService();

    // Employees 900/901 gender 1, 902 gender 2, 903 gender 1 but not current; positions 60-62 in orgs 10/20/20.
    @BeforeEach
    void setUp() {
        TestData.reset();
        // Mapping numbers 1 and 2 tie the gender field to hrpi_employee and adminorg to
        // hrpi_empposorgrel, and j59 expects both as plain keys.
        TestData.put("oatr_personscopemapping", 1, "number", "1", "fieldmetadataname", "gender", "metadataname", "hrpi_employee");
        TestData.put("oatr_personscopemapping", 2, "number", "2", "fieldmetadataname", "adminorg", "metadataname", "hrpi_empposorgrel");
        TestData.put("assignments", 1, "isprimary", "1", "assignmentstatus", "1", "isdeleted", "0");
        // Each row is {employee id, gender, admin org, talent file id}; a file id of 0 is replaced
        // by 8 below.
        long[][] emps = {{900, 1, 10, 5}, {901, 1, 20, 6}, {902, 2, 20, 7}, {903, 1, 20, 0}};
        for (long[] e : emps) {
            // Employee 903 is stored as not the current version, so it drops out of scope results
            // although its gender is 1.
            TestData.put("hrpi_employee", e[0], "gender", String.valueOf(e[1]), "datastatus", "1",
                    "iscurrentversion", e[0] == 903 ? "0" : "1");
            // The relation id is the employee id minus 840, so 900 gives 60, and the talent file
            // below points at that same relation.
            TestData.put("hrpi_empposorgrel", e[0] - 840, "employee", e[0], "adminorg", e[2],
                    "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0");
            TestData.put("tdcs_talentfile", e[3] == 0 ? 8 : e[3], "employee", e[0], "empposrel", e[0] - 840,
                    "affiliateadminorg", e[2], "assignment", 1L, "datastatus", "1");
        }
    }

    @Test
    void j58_storedConditionBecomesPersonScopeFilter() {
        // A single gender row yields a filter on property "gender"; an empty filterRow yields null
        // and counts as unconfigured.
        QFilter filter = app.getPersonScopeQFilter(GENDER_1);
        assertEquals("gender", filter.getProperty());
        assertTrue(app.activityConfigPersonScope(GENDER_1));
        assertNull(app.getPersonScopeQFilter(NO_SCOPE));
        assertFalse(app.activityConfigPersonScope(NO_SCOPE));
    }

    @Test
    void j59_filterKeysFromScopeFieldConfig() {
        // Mapping 3, with filter conf "2" and extension "a,b", expands to number, name and both
        // extension fields, while mapping 4 with conf "1" gives only job.name. The expected order
        // starts with number 0 and ends with 3, matching the number field rather than insertion
        // order.
        TestData.put("oatr_personscopemapping", 3, "number", "0", "fieldmetadataname", "org",
                "basefieldfilterconf", "2", "basefieldext", "a,b");
        TestData.put("oatr_personscopemapping", 4, "number", "3", "fieldmetadataname", "job", "basefieldfilterconf", "1");
        assertEquals(List.of("org.number", "org.name", "org.a", "org.b", "gender", "adminorg", "job.name"),
                new ReviewPersonScopeConfigApplicationService().getFilterKeys());
    }

    @Test
    void j60_talentFilesInScopeRestrictedByOrgs() {
        // Restricting to org 10 leaves only employee 900's file 5; an empty org list applies no
        // restriction and gives 5 and 6, since 902 has gender 2 and 903 is not current.
        assertEquals(List.of(5L), app.listTalentFilesIds(GENDER_1, List.of(10L)));
        assertEquals(List.of(5L, 6L), sorted(app.listTalentFilesIds(GENDER_1, List.of())));
        // With no scope the id list is empty, while the activity-level lookup returns null.
        assertEquals(List.of(), app.listTalentFilesIds(NO_SCOPE, List.of()));
        assertNull(app.listActivityTalentFilesByPersonScope(NO_SCOPE, List.of()));
    }

    @Test
    void j60_subFiltersOverTablesCombinedAndOr() {
        // The rows read: gender 1 AND adminorg in [20], then OR gender 2, mixing employee and
        // relation fields; the first row has no compareType and still acts as equality. Trace: 901
        // matches the first pair (903 is not current) giving file 6, and 902 matches the OR giving
        // 7.
        String json = "{\"filterRow\":[{\"fieldName\":\"gender\",\"value\":\"1\"},"
                + "{\"fieldName\":\"adminorg.id\",\"compareType\":\"in\",\"value\":[20]},"
                + "{\"fieldName\":\"gender\",\"value\":\"2\",\"logic\":\"OR\"}]}";
        assertEquals(List.of(6L, 7L), sorted(app.listTalentFilesIds(json, null)));
        // Employee 904 has no gender and sits in org 1 through relation 64 and talent file 9.
        TestData.put("hrpi_employee", 904, "datastatus", "1", "iscurrentversion", "1");
        TestData.put("hrpi_empposorgrel", 64, "employee", 904L, "adminorg", 1L, "isprimary", "1", "iscurrentdata", "1", "isdeleted", "0");
        TestData.put("tdcs_talentfile", 9, "employee", 904L, "empposrel", 64L, "affiliateadminorg", 1L, "assignment", 1L, "datastatus", "1");
        // Two OR rows on the same field select orgs 1 and 10, that is 904's file 9 and 900's file
        // 5.
        String orgs = "{\"filterRow\":[{\"fieldName\":\"adminorg.id\",\"compareType\":\"=\",\"value\":1},"
                + "{\"fieldName\":\"adminorg.id\",\"compareType\":\"=\",\"value\":10,\"logic\":\"OR\"}]}";
        assertEquals(List.of(5L, 9L), sorted(app.listTalentFilesIds(orgs, null)));
    }

    @Test
    void j61_andGroupsIntersectedThenUnited() {
        // Key T0 holds ids {1,2,3}, T1 holds {2,3,4} and T2 holds {9}.
        List<ReviewPersonSerchInfo> infos = List.of(info("T0", "a", 1L, 2L, 3L), info("T1", "b", 2L, 3L, 4L), info("T2", "c", 9L));
        // Keys inside one inner list are intersected and the groups are then united: T0 and T1
        // share {2,3}, plus T2's {9}.
        assertEquals(List.of(2L, 3L, 9L), ReviewPersonScopeConfigService.reviewEmployeeIdCalculate(
                List.of(List.of("T0", "T1"), List.of("T2")), infos));
        // A key with no matching info, here T9, empties the AND result.
        assertEquals(List.of(), ReviewPersonScopeConfigService.personIdCalculateAnd(List.of("T0", "T9"), infos));
        // Mode 0 swaps each info's filter text "a = 1" for its key, giving "(T0)"; mode 1 swaps
        // the key back for the text and leaves the unknown key T3 as it is.
        assertEquals("(T0) OR (x = 2)", ReviewPersonScopeConfigService.getParseSqlStr(infos.subList(0, 1), "(a = 1) OR (x = 2)", 0));
        assertEquals("a = 1 OR T3", ReviewPersonScopeConfigService.getParseSqlStr(infos.subList(0, 1), "T0 OR T3", 1));
    }

    @Test
    void j62_adminOrgsWithSubOrgsOrNoRestrictionForRoot() {
        // Each pair is an org id and its structlongnumber path joined by "!"; org 1 is the root,
        // and 21 and 22 lie under 20.
        String[][] orgs = {{"1", "1"}, {"10", "1!10"}, {"20", "1!20"}, {"21", "1!20!21"}, {"22", "1!20!21!22"}};
        for (String[] o : orgs) {
            TestData.put("haos_adminorgdetail", Long.parseLong(o[0]), "structlongnumber", o[1], "iscurrentversion", "1");
        }
        DynamicObject act = TestData.create("oatr_reviewactivity", 100);
        TestData.row(act, "adminorgentry", "adminorgvid", 10L, "includesub", false);
        TestData.row(act, "adminorgentry", "adminorgvid", 20L, "includesub", true);
        // Org 10 without sub orgs contributes only itself; org 20 with sub orgs adds 21 and 22
        // from its path.
        assertEquals(List.of(10L, 20L, 21L, 22L), app.getActivityAdminorgIds(act));
        // Adding the root with sub orgs turns the result into an empty list, which stands for no
        // org restriction.
        TestData.row(act, "adminorgentry", "adminorgvid", 1L, "includesub", true);
        assertEquals(List.of(), app.getActivityAdminorgIds(act));
    }

    @Test
    void j63_talentFilesOfObjectsWhenScopeConfigured() {
        TestData.put("oatr_reviewactivity", 100, "perscopefilter_tag", GENDER_1);
        TestData.put("oatr_reviewactivity", 101, "perscopefilter_tag", NO_SCOPE);
        TestData.put("oatr_reviewobject", 1, "reviewactivity", 100L, "talentfile", 5L);
        TestData.put("oatr_reviewobject", 2, "reviewactivity", 100L, "talentfile", 7L);
        TestData.put("oatr_reviewobject", 3, "reviewactivity", 101L, "talentfile", 6L);
        // Left is true because activity 100 has a scope. The right side holds the files of its
        // review objects, including 7 whose employee 902 has gender 2, so these objects are not
        // filtered again by the condition.
        Pair<Boolean, DynamicObject[]> res = app.listActivityTalentFilesByPersonScope(100L);
        assertTrue(res.getLeft());
        assertEquals(List.of(5L, 7L), sorted(Arrays.stream(res.getRight()).map(t -> t.getLong("id")).collect(Collectors.toList())));
        // Without a scope the pair is (false, null), even though activity 101 has a review object.
        assertEquals(Pair.of(false, null), app.listActivityTalentFilesByPersonScope(101L));
    }

    /**
     * Builds an info whose filter is prop = 1; the ids are copied into an ArrayList so the list is
     * mutable, unlike List.of.
     */
    private static ReviewPersonSerchInfo info(String key, String prop, Long... ids) {
        ReviewPersonSerchInfo info = new ReviewPersonSerchInfo();
        info.setQfilterKey(key);
        info.setQfilter(new QFilter(prop, "=", 1));
        info.setPersonIds(new ArrayList<>(List.of(ids)));
        return info;
    }

    /**
     * Returns an ascending copy so assertions do not depend on the order in which the service
     * returns ids.
     */
    private static List<Long> sorted(List<Long> ids) {
        return ids.stream().sorted().collect(Collectors.toList());
    }
}
