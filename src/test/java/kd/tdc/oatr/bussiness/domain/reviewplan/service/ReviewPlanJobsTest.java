/*
 * Covers the reference counters kept on activity templates (actusednum) and review plans
 * (activitynum). Each service adds a signed delta per record, taken from a map keyed by record
 * objects, and a missing record aborts with a business exception. setUp seeds templates 7 and 8 at
 * 3 and 0, and plan 3 at 5.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTemplateService;

class ReviewPlanJobsTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.put("oatr_reacttpl", 7, "actusednum", 3);
        TestData.put("oatr_reacttpl", 8, "actusednum", 0);
        TestData.put("oatr_reviewplans", 3, "number", "P3", "activitynum", 5);
    }

    /**
     * Arguments alternate id and delta, both read as Integer; the LinkedHashMap keeps that order,
     * and the failure test relies on it.
     */
    private static Map<DynamicObject, Integer> deltas(String entity, Object... idDelta) {
        Map<DynamicObject, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < idDelta.length; i += 2) {
            map.put(TestData.create(entity, (Integer) idDelta[i]), (Integer) idDelta[i + 1]);
        }
        return map;
    }

    @Test
    void j64_referenceCountsAdjustedByDeltas() {
        // Template 7 goes 3 - 1 = 2, template 8 goes 0 + 1 = 1, and plan 3 goes 5 - 2 = 3.
        new ReviewActivityTemplateService().updateTemplateActivityNumOfRef(deltas("oatr_reacttpl", 7, -1, 8, 1));
        new ReviewPlanService().updatePlanActivityNumOfRef(deltas("oatr_reviewplans", 3, -2));
        assertEquals(2, TestData.get("oatr_reacttpl", 7).getInt("actusednum"));
        assertEquals(1, TestData.get("oatr_reacttpl", 8).getInt("actusednum"));
        assertEquals(3, TestData.get("oatr_reviewplans", 3).getInt("activitynum"));
    }

    @Test
    void j64_missingRecordFailsAfterEarlierEntriesCommitted() {
        KDBizException e = assertThrows(KDBizException.class, () ->
                new ReviewPlanService().updatePlanActivityNumOfRef(deltas("oatr_reviewplans", 3, 1, 4, 1)));
        assertEquals("更新盘点计划“活动数量”失败", e.getMessage());
        // Plan 3 was raised to 6 before plan 4 was found missing, and that change stays.
        assertEquals(6, TestData.get("oatr_reviewplans", 3).getInt("activitynum"));
    }

    @Test
    void j66_planExistsByFilter() {
        ReviewPlansQueryService query = new ReviewPlansQueryService();
        // Existence is checked by a filter on number: P3 is stored, P4 is not.
        assertTrue(query.isExists(new QFilter[]{new QFilter("number", "=", "P3")}));
        assertFalse(query.isExists(new QFilter[]{new QFilter("number", "=", "P4")}));
    }
}
