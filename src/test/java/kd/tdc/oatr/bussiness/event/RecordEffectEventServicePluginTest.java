/*
 * Checks that the change-record event plugin resolves each record id in the event to its change
 * event and reads the employee from the record's parameter data. It then adds a quit or transfer
 * error row to that employee's review object in status C, but not to the one in status E. Bad ids
 * are skipped, and a repeated record adds nothing.
 */
package kd.tdc.oatr.bussiness.event;

import static kd.tdc.oatr.bussiness.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordEffectEventServicePluginTest {

    @BeforeEach
    void setUp() {
        reset();
    }

    /**
     * The category id is the event id plus 1; the parameter row names entity 60 and carries the
     * employee id in its after-data JSON.
     */
    private static void chgRecord(long id, long event, long employee) {
        put("chgevents", event);
        put("chgcategories", event + 1, "chgevent", event);
        DynamicObject rec = create("hpfs_chgrecord", id, "chgcategory", event + 1);
        row(rec, "paramentry", "paramchgentity", 60L, "paramdataafter_tag", "{\"employee_id\":" + employee + "}");
        new HRBaseServiceHelper("hpfs_chgrecord").saveOne(rec);
    }

    private static List<String> errors(long objectId) {
        return get("oatr_reviewobject", objectId).getDynamicObjectCollection("errormsgentry").stream()
                .map(r -> r.getString("errormsgtype") + ":" + r.getString("errormsgcontent")).collect(Collectors.toList());
    }

    @Test
    void j94_quitAndTransferMarkOpenObjectsOnce() {
        put("entitymetas", 60L, "number", "hrpi_empposorgrel");
        chgRecord(3001L, 1070L, 900L);
        chgRecord(3002L, 1020L, 900L);
        put("oatr_reviewobject", 1L, "employee", 900L, "reviewstatus", "C");
        put("oatr_reviewobject", 2L, "employee", 900L, "reviewstatus", "E");
        RecordEffectEventServicePlugin plugin = new RecordEffectEventServicePlugin();

        // The padded " 3002 " is still handled, while "x" and the empty id are skipped without
        // failing.
        plugin.handleEvent(new EntityEvent(Arrays.asList("3001", " 3002 ", "x", "")));
        // Repeating 3001 adds no second quit row.
        plugin.handleEvent(new EntityEvent(List.of("3001")));

        assertEquals(List.of("quit:已离职", "transfer:已调动"), errors(1L));
        // Object 2, with review status E, gets no error rows.
        assertEquals(List.of(), errors(2L));
    }
}
