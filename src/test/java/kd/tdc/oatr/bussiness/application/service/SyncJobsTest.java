/*
 * Checks the review-activity application service's outbound sync jobs against fixtures seeded
 * through the TestData helpers put, create, row and reset. Three kinds of output are covered:
 * review results handed to ReviewResultApplicationService, talent-pool recommendations sent
 * through HRMServiceHelper, and echelon candidates saved as sucp_candidate records. Each test
 * seeds its own entities on top of the shared setUp data and calls one service method. It then
 * asserts on what was captured: ReviewResultApplicationService.ROWS,
 * HRMServiceHelper.TALENT_RECOMMENDS, or the candidate strings built by candidates().
 */
package kd.tdc.oatr.bussiness.application.service;

import static kd.tdc.oatr.bussiness.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.tdcs.bussiness.application.service.ReviewResultApplicationService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncJobsTest {

    /**
     * Review objects in this status are the ones whose results are expected to sync. Objects left
     * in GOING_CHECK are seeded next to them in j80, j82 and j85 and must not show up in the
     * output.
     */
    private static final String END = ObjectStatusEnum.END.getCode();
    private final ReviewActivityApplicationService service = new ReviewActivityApplicationService();

    @BeforeEach
    void setUp() {
        // The shared fixtures are employee 900 with number E001, and talent files 5 and 6 in org 1
        // / admin org 10 and org 2 / admin org 20. There is also a current service-length record
        // 800 tying employee 900 to primary assignment 600. In the echelon tests these become
        // "E001", the org pair and the trailing 800 of each expected candidate string.
        reset();
        put("hrpi_employee", 900L, "empnumber", "E001", "name", "张三");
        put("tdcs_talentfile", 5L, "org", 1L, "affiliateadminorg", 10L);
        put("tdcs_talentfile", 6L, "org", 2L, "affiliateadminorg", 20L);
        put("assignments", 600L, "isprimary", "1");
        put("hrpi_perserlen", 800L, "employee", 900L, "assignment", 600L, "iscurrentdata", "1");
    }

    // saved candidates as "employee number name talentfile org adminorg target ready referrer recsource recommandop perserlen"
    private static List<String> candidates() {
        // The candidates are loaded with a null filter and every field is read with getString. A
        // missing reference is therefore rendered as "null", which is why the second expected row
        // in j84 ends in a run of nulls.
        return Arrays.stream(new HRBaseServiceHelper("sucp_candidate").loadDynamicObjectArray(null))
                .map(c -> Arrays.stream("employee number name talentfile org adminorg target ready referrer recsource recommandop perserlen"
                        .split(" ")).map(c::getString).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as alternating key/value pairs, and each key is cast to String. An
        // odd argument count fails at pairs[i + 1] with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @Test
    void j80_endedObjectSendsSessionRecordAndPreMapRecord() {
        put("oatr_reviewdimension", 41L, "name", "SX");
        put("oatr_reviewdimension", 42L, "name", "EX");
        // Talent map 11 is the activity's default map. Map 12 carries its own x-axis dimension 42
        // ("EX") and tag cfg12, which only the pre-calibration row uses.
        DynamicObject act = create("oatr_reviewactivity", 100L, "number", "A-001");
        row(act, "talentmapentry", "id", 11L, "isdefaultmap", true);
        row(act, "talentmapentry", "id", 12L, "xaxisdim", 42L, "talentmapconfig_tag", "cfg12");
        new HRBaseServiceHelper("oatr_reviewactivity").saveOne(act);
        put("oatr_calibratesession", 5L, "xaxisdim", 41L, "talentmapconfig_tag", "cfg5");
        // Object 7 is ended and object 8 is not, so only object 7's two entries are expected to
        // yield rows. That gives exactly two rows.
        for (long id : new long[]{7L, 8L}) {
            DynamicObject o = create("oatr_reviewobject", id, "reviewactivity", 100L, "employee", 900L, "talentfile", 5L,
                    "adminorg", 10L, "reviewstatus", id == 7L ? END : ObjectStatusEnum.GOING_CHECK.getCode());
            // The calibrated value "P01-3" is expected to split at the dash into positionnumber
            // "P01" and reviewposition "3". Session 5 supplies sessionid 5, x dimension name "SX"
            // via dimension 41, and tag "cfg5".
            row(o, "entryentity_map", "mapkey", "11", "mapvalue", "P01-3", "calibratesession", 5L);
            // The before-calibration entry has no session. Its row therefore takes the x dimension
            // and tag from activity map 12 and carries no sessionid or positionnumber key.
            row(o, "entryentity_mapbefore", "mapbeforekey", "12", "mapbeforevalue", "2");
            new HRBaseServiceHelper("oatr_reviewobject").saveOne(o);
        }

        service.syncReviewResult(List.of(100L));

        List<Map<String, Object>> rows = ReviewResultApplicationService.ROWS;
        assertEquals(2, rows.size());
        Map<String, Object> r1 = rows.get(0);
        Map<String, Object> r2 = rows.get(1);
        assertEquals(List.of(900L, 5L, 100L, 5L, "A-001", "11", "P01", "3", 10L, "SX", "cfg5"),
                Arrays.asList(r1.get("employee"), r1.get("talentfile"), r1.get("activityid"), r1.get("sessionid"), r1.get("activitynumber"),
                        r1.get("mapkey"), r1.get("positionnumber"), r1.get("reviewposition"), r1.get("adminorg"),
                        String.valueOf(r1.get("xdimname")), r1.get("gridmap_tag")));
        // The entry stored a Boolean true, but the result row is expected to hold the string
        // "true".
        assertEquals("true", r1.get("isdefaultmap"));
        assertFalse(r2.containsKey("sessionid"));
        assertFalse(r2.containsKey("positionnumber"));
        assertEquals(List.of("12", "2", "EX", "cfg12"),
                Arrays.asList(r2.get("mapkey"), r2.get("reviewposition"), String.valueOf(r2.get("xdimname")), r2.get("gridmap_tag")));
    }

    @Test
    void j81_payloadIsNormalizedToLongs() {
        // org "1" and employee "900" are strings and recommendintopool is an int. The assertion
        // expects all three as Long, while recommendsource, recommendemp and the reason already
        // have their final types and pass through unchanged.
        Map<String, Object> result = service.syncRecommendTalent(map("org", "1", "recommendsource", 1737001619649838080L,
                "data", List.of(map("employee", "900", "recommendintopool", 60, "recommendemp", 501L, "recommendreason", "r"))));

        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(List.of(map("org", 1L, "recommendsource", 1737001619649838080L, "data",
                List.of(map("employee", 900L, "recommendintopool", 60L, "recommendemp", 501L, "recommendreason", "r")))),
                HRMServiceHelper.TALENT_RECOMMENDS);
    }

    @Test
    void j81_remoteFailureBecomesBizException() {
        // A handler that throws under this service key simulates a failing remote call. The
        // service must turn that failure into a KDBizException carrying the fixed message asserted
        // below, instead of letting IllegalStateException escape.
        HRMServiceHelper.SERVICES.put("tdc/talp/ITALPService/saveTalentRecommend", p -> {
            throw new IllegalStateException("down");
        });
        KDBizException e = assertThrows(KDBizException.class, () -> service.syncRecommendTalent(
                map("org", 1L, "recommendsource", 2L, "data", new ArrayList<>())));
        assertEquals("同步人才池接口异常，请联系管理员。", e.getMessage());
    }

    @Test
    void j82_onePayloadPerActivityWithOrgAndCurrentUserAsDefaultRecommender() {
        // User 501 is expected as recommender wherever a pool row has no recommenduser of its own.
        // Row 2 sets 55 and keeps it.
        RequestContext.get().setCurrUserId(501L);
        put("oatr_reviewactivity", 100L, "createorg", 1L);
        // Activity 100's createorg 1 becomes the payload org. Activity 101 has no createorg, and
        // no payload is expected for it even though its pool row points at ended object 8.
        put("oatr_reviewactivity", 101L);
        put("hrpi_employee", 901L);
        put("oatr_reviewobject", 7L, "employee", 900L, "reviewstatus", END);
        put("oatr_reviewobject", 8L, "employee", 901L, "reviewstatus", END);
        put("oatr_reviewobject", 9L, "employee", 901L, "reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
        put("oatr_topool", 1L, "reviewactivity", 100L, "reviewobject", 7L, "talentpool", 60L, "reason", "r");
        put("oatr_topool", 2L, "reviewactivity", 100L, "reviewobject", 8L, "talentpool", 61L, "recommenduser", 55L, "reason", "s");
        // Row 3 is dropped because its object 9 is still GOING_CHECK. The expected recommendsource
        // constant never appears in these fixtures, so the service supplies it itself.
        put("oatr_topool", 3L, "reviewactivity", 100L, "reviewobject", 9L, "talentpool", 62L);
        put("oatr_topool", 4L, "reviewactivity", 101L, "reviewobject", 8L, "talentpool", 61L);

        service.syncRecommendInfoToPool(List.of(100L, 101L));

        assertEquals(List.of(map("org", 1L, "recommendsource", 1737001619649838080L, "data", List.of(
                map("employee", 900L, "recommendintopool", 60L, "recommendemp", 501L, "recommendreason", "r"),
                map("employee", 901L, "recommendintopool", 61L, "recommendemp", 55L, "recommendreason", "s")))),
                HRMServiceHelper.TALENT_RECOMMENDS);
    }

    @Test
    void j84_givenEchelonDataSavedWithOrgFromTalentFileAlsoForMissingObject() {
        // Only object 7 exists as a review object. Its echelon values come from the info map,
        // while number, name, org, admin org and service length come from employee 900, talent
        // file 5 and setUp record 800.
        put("oatr_reviewobject", 7L, "employee", 900L, "talentfile", 5L);
        List<Map<String, Object>> infos = List.of(
                map("reviewObjectId", 7L, "employeeId", 900L, "targetId", 70L, "readyId", 71L, "referrerId", 72L,
                        "recsourceId", 73L, "recommandop", "x"),
                map("reviewObjectId", 8L, "employeeId", 901L, "talentFileId", 6L, "reviewobjName", "李四", "targetId", 70L));

        Map<String, Object> result = service.syncEchelonFromReviewObj(100L, infos);

        assertEquals(map("successSize", 2, "failSize", 0), result);
        assertEquals(List.of("900 E001 张三 5 1 10 70 71 72 73 x 800", "901 null 李四 6 2 20 70 null null null null null"),
                candidates());
    }

    @Test
    void j85_storedEchelonRecordsOfEndedObjectsSaved() {
        put("oatr_reviewobject", 7L, "reviewactivity", 100L, "employee", 900L, "talentfile", 5L, "reviewstatus", END);
        put("oatr_reviewobject", 8L, "reviewactivity", 100L, "employee", 900L, "talentfile", 6L,
                "reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
        // Only this row belongs to the ended object, so one candidate is saved. Its echelontarget,
        // ready, referrer, source and reason fill the target, ready, referrer, recsource and
        // recommandop columns.
        put("oatr_toechelon", 1L, "reviewactivity", 100L, "reviewobject", 7L, "echelontarget", 70L, "echelonready", 71L,
                "echelonreferrer", 72L, "echelonsource", 73L, "echelonreason", "x");
        // This row's object 8 is still GOING_CHECK, so it produces no candidate. It is not counted
        // as a failure either.
        put("oatr_toechelon", 2L, "reviewactivity", 100L, "reviewobject", 8L, "echelontarget", 70L);

        Map<String, Object> result = service.syncEchelonFromToEchelonByActivityIds(List.of(100L));

        assertEquals(map("successSize", 1, "failSize", 0), result);
        assertEquals(List.of("900 E001 张三 5 1 10 70 71 72 73 x 800"), candidates());
    }
}
