/*
 * Covers replacing business-object ids in review data with the ids of history version slices. This
 * spans the in-memory rewrite by UpdateHistoryVidService, the snapshots that store it for review
 * objects and collaborator rows, and the dated slice query for evaluation items. setUp stores
 * activity 100 and one non-current slice each for admin orgs 1 and 10, position 20 and job 30.
 */
package kd.tdc.oatr.bussiness.infrastructure.client.history.service.impl;

import static kd.tdc.oatr.bussiness.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectSnapshotServiceImpl;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.ReviewCollaboratorServiceImpl;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationItemRepository;
import kd.tdc.oatr.bussiness.dto.UpdateVidDto;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.UpdateHistoryVidService;
import kd.tdc.oatr.common.enums.VidPropType;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UpdateHistoryVidJobsTest {

    @BeforeEach
    void setUp() {
        reset();
        put("oatr_reviewactivity", 100L);
        // history slices valid today: version id = 101 * boid
        for (long boid : new long[]{1L, 10L}) {
            put("haos_adminorgdetail", boid * 101, "boid", boid, "iscurrentversion", "0", "datastatus", "1");
        }
        put("positions", 2020L, "boid", 20L, "iscurrentversion", "0", "datastatus", "1");
        put("jobs", 3030L, "boid", 30L, "iscurrentversion", "0", "datastatus", "1");
    }

    /**
     * Reads the id behind each reference property, in argument order.
     */
    private static List<Long> refs(DynamicObject o, String... props) {
        return Arrays.stream(props).map(p -> o.getLong(p + ".id")).collect(Collectors.toList());
    }

    @Test
    void j95_adminOrgAndJobRewrittenToVersionIdsInMemory() {
        DynamicObject o = create("oatr_reviewobject", 7L, "adminorg", 10L, "job", 30L, "position", 20L);
        // past points at admin org 1, which has a slice, but at job 31 and position 21, which have
        // none.
        DynamicObject past = create("oatr_reviewobject", 8L, "adminorg", 1L, "job", 31L, "position", 21L);
        // Unlike 5010, struct 5001 carries a bsled value, and past ends up with no struct.
        put("haos_adminorgstruct", 5010L, "adminorg", 10L, "iscurrentversion", "0", "datastatus", "1");
        put("haos_adminorgstruct", 5001L, "adminorg", 1L, "iscurrentversion", "0", "datastatus", "1",
                "bsled", new GregorianCalendar(2020, 0, 1).getTime());

        // The property mapping tells which fields hold each kind of reference; the related mapping
        // fills adminorgstruct from the slice found for adminorg.
        UpdateHistoryVidService.getInstance().updateHistoryVid(new UpdateVidDto().setDynamicObjectList(List.of(o, past))
                .setPropMapping(Map.of(VidPropType.ADMIN_ORG, List.of("adminorg"), VidPropType.JOB, List.of("job"),
                        VidPropType.POSITION, List.of("position"), VidPropType.ADMIN_ORG_STRUCT, List.of()))
                .setRelatedPropMapping(Map.of("adminorg", "adminorgstruct")));

        // Boids 10, 30 and 20 become 1010, 3030 and 2020.
        assertEquals(List.of(1010L, 3030L, 2020L), refs(o, "adminorg", "job", "position"));
        // ids without a slice keep their reference
        assertEquals(List.of(31L, 21L), refs(past, "job", "position"));
        // The struct field receives the raw id 5010 rather than a loaded object.
        assertEquals(5010L, o.get("adminorgstruct"));
        assertNull(past.get("adminorgstruct"));
        // Object 7 was never saved, and the rewrite does not save it either.
        assertNull(get("oatr_reviewobject", 7L));
    }

    @Test
    void j96_reviewObjectSnapshotSaved() {
        put("oatr_reviewobject", 7L, "reviewactivity", 100L, "company", 1L, "adminorg", 10L, "position", 20L, "job", 30L);

        new ReviewObjectSnapshotServiceImpl().personInfoSnapshot(new DynamicObject[]{get("oatr_reviewactivity", 100L)});

        // company 1 also resolves through the admin-org slices, to 101, and the changed object is
        // stored.
        assertEquals(List.of(101L, 1010L, 2020L, 3030L), refs(get("oatr_reviewobject", 7L), "company", "adminorg", "position", "job"));
    }

    @Test
    void j97_collaboratorRowSnapshotSaved() {
        DynamicObject group = create("oatr_reviewgroup", 10L, "reviewactivity", 100L);
        row(group, "entryentity", "collaborator", 1L, "adminorg", 10L, "position", 20L, "job", 30L);
        new HRBaseServiceHelper("oatr_reviewgroup").saveOne(group);

        new ReviewCollaboratorServiceImpl().personInfoSnapshot(new DynamicObject[]{get("oatr_reviewactivity", 100L)});

        DynamicObject row = get("oatr_reviewgroup", 10L).getDynamicObjectCollection("entryentity").get(0);
        // The collaborator keeps id 1 even though an admin-org slice exists for boid 1, so only
        // org, position and job are rewritten.
        assertEquals(List.of(1010L, 2020L, 3030L, 1L), refs(row, "adminorg", "position", "job", "collaborator"));
    }

    @Test
    void j98_evaluationItemSliceValidOnDate() {
        // Item 80 has a current row and two history slices with different bsed to bsled ranges.
        put("oatr_evaitem", 80L, "boid", 80L, "iscurrentversion", "1", "datastatus", "1");
        put("oatr_evaitem", 8001L, "boid", 80L, "iscurrentversion", "0", "datastatus", "1",
                "bsed", new GregorianCalendar(2024, 0, 1).getTime(), "bsled", new GregorianCalendar(2024, 11, 31).getTime());
        put("oatr_evaitem", 8002L, "boid", 80L, "iscurrentversion", "0", "datastatus", "1",
                "bsed", new GregorianCalendar(2025, 0, 1).getTime(), "bsled", new GregorianCalendar(2025, 11, 31).getTime());
        EvaluationItemRepository repo = EvaluationItemRepository.getInstance();

        // Only 8001's range contains this query date, and the current row 80 is not returned.
        DynamicObject[] slices = repo.queryHis(List.of(80L), LocalDate.of(2024, 6, 1));

        assertEquals(List.of(8001L), Arrays.stream(slices).map(s -> s.getLong("id")).collect(Collectors.toList()));
        // The repository names its entity oatr_evaitem.
        assertEquals("oatr_evaitem", repo.getEntityName());
    }
}
