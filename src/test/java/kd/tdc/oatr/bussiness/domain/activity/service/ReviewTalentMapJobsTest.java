/*
 * Covers talent-map configuration of review activities: placing each review object in a grid cell
 * from its x and y dimension values, finding percent axes, naming maps, rebuilding stored map
 * positions and picking a single or default map entry. The axis, config and block helpers assemble
 * the JSON stored in talentmapconfig_tag, and setUp saves one activity with three map entries plus
 * an empty activity 101. Results come back keyed by object id, then by map entry id, with cell
 * labels made of block number, a dash and block name.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapRangeEnum;

class ReviewTalentMapJobsTest {

    private static final String SCORE = MapAxisValueTypeEnum.SCORE.getValue();
    private static final String GRADE = MapAxisValueTypeEnum.GRADE.getValue();
    private static final String PERCENT = MapAxisValueTypeEnum.PERCENT.getValue();

    private final ReviewTalentMapConfigApplicationService service = new ReviewTalentMapConfigApplicationService();

    /**
     * The axis id is always "300", so every x axis built here belongs to dimension 300 and is
     * split with the LEFT range over the given values.
     */
    private static String axis(String type, String values) {
        return "{\"id\":\"300\",\"name\":\"绩效\",\"valueType\":{\"type\":\"" + type + "\"},\"divideScale\":{\"range\":\""
                + MapRangeEnum.LEFT.getValue() + "\",\"values\":[" + values + "]}}";
    }

    /**
     * The y axis is always a grade axis over C, B, A; xScales is the number of x-axis scale
     * columns stored in gridData.
     */
    private static String config(String xAxis, int xScales, String blocks) {
        return "{\"xAxisInfo\":" + xAxis + ",\"yAxisInfo\":" + axis(GRADE, "\"C\",\"B\",\"A\"")
                + ",\"gridData\":{\"xAxisScales\":" + xScales + ",\"gridBlocks\":[" + blocks + "]}}";
    }

    /**
     * number and customNumber get the same value, and that value appears before the dash in cell
     * labels.
     */
    private static String block(int number, String name) {
        return "{\"number\":\"" + number + "\",\"customNumber\":\"" + number + "\",\"name\":{\"text\":\"" + name + "\"}}";
    }

    // Activity 100: entry 11 score x grade (default), entry 12 percent x grade, entry 13 x only without config.
    @BeforeEach
    void setUp() {
        TestData.reset();
        TestData.put("oatr_reviewdimension", 300, "number", "PERF", "name", "绩效");
        TestData.put("oatr_reviewdimension", 301, "number", "POT", "name", "潜力");
        DynamicObject scheme = TestData.create("oatr_evascheme", 50);
        TestData.row(scheme, "schemegradeentry", "gradename", "A", "gradescore", "90");
        TestData.row(scheme, "schemegradeentry", "gradename", "B", "gradescore", "80");
        save(scheme);
        DynamicObject act = TestData.create("oatr_reviewactivity", 100);
        // Entry 11 is the default map, with a score x axis over 60, 80, 100; entry 12 uses a
        // percent x axis split 50/50 with blocks 5 and 6; entry 13 has only an x axis and no
        // config.
        TestData.row(act, "talentmapentry", "id", 11L, "isdefaultmap", true, "xaxisdim", 300L, "yaxisdim", 301L,
                "talentmapconfig_tag", config(axis(SCORE, "\"60\",\"80\",\"100\""), 3, block(6, "骨干")));
        TestData.row(act, "talentmapentry", "id", 12L, "xaxisdim", 300L, "yaxisdim", 301L,
                "talentmapconfig_tag", config(axis(PERCENT, "\"50\",\"50\""), 2, block(5, "明星") + "," + block(6, "中坚")));
        TestData.row(act, "talentmapentry", "id", 13L, "xaxisdim", 300L);
        // Links dimension 300 to scheme 50, whose grades A and B carry scores 90 and 80.
        TestData.row(act, "dimesionentry", "reviewdimension", 300L, "evaluationscheme", 50L);
        save(act);
        TestData.put("oatr_reviewactivity", 101);
    }

    @Test
    void j49_scoreAndGradeAxesGiveCellOfNonPercentGrids() {
        // Object 7 (85, B) lands in entry 11's block 6; object 8 scores 120, beyond the top scale
        // value 100, and gets an empty label. Only entry 11 appears: the two-argument call leaves
        // out percent grids, and entry 13 has no y axis.
        Map<String, Map<Long, String>> res = service.getTalentMapGridPosition(
                Map.of("7", Map.of(300L, "85", 301L, "B"), "8", Map.of(300L, "120", 301L, "B")), 100L);
        assertEquals(Map.of("7", Map.of(11L, "6-骨干"), "8", Map.of(11L, "")), res);
        // No objects give an empty map.
        assertTrue(service.getTalentMapGridPosition(Map.of(), 100L).isEmpty());
    }

    @Test
    void j49_percentAxisRanksAllObjectsWithGradeScores() {
        // The true flag switches to percent grids and ranks all objects together on dimension 300:
        // A counts as 90 and B as 80, so 95 and 90 fill the top half (block 5) and 80 and 70 fill
        // the bottom half (block 6).
        Map<String, Map<Long, String>> res = service.getTalentMapGridPosition(Map.of(
                "1", Map.of(300L, "A", 301L, "A"), "2", Map.of(300L, "95", 301L, "A"),
                "3", Map.of(300L, "B", 301L, "A"), "4", Map.of(300L, "70", 301L, "A")), 100L, true);
        assertEquals(Map.of("1", Map.of(12L, "5-明星"), "2", Map.of(12L, "5-明星"),
                "3", Map.of(12L, "6-中坚"), "4", Map.of(12L, "6-中坚")), res);
    }

    @Test
    void j50_percentAxesOfActivity() {
        // Activity 100 has a percent axis on dimension 300, so that dimension's name is returned
        // keyed by its id; activity 101 has none.
        assertTrue(service.hasPercentAxisMap(100L));
        assertEquals(Map.of(300L, "绩效"), service.getPercentDimensionNames(100L));
        assertFalse(service.hasPercentAxisMap(101L));
        assertTrue(service.getPercentDimensionNames(101L).isEmpty());
    }

    @Test
    void j51_mapNamesOfEntriesWithBothAxes() {
        // Keys are entry ids as strings, and values join the x and y dimension names with "+";
        // entry 13 has no y axis and is absent.
        assertEquals(Map.of("11", "绩效+潜力", "12", "绩效+潜力"), service.getTalentMapName(100L));
    }

    @Test
    void j52_joinedObjectsGetStoredMapPositionsRebuilt() {
        for (long id : new long[]{7, 8}) {
            // Both objects hold 85 and B with a stale position row; object 7 is in review group 1
            // and object 8 in group 0.
            DynamicObject obj = TestData.create("oatr_reviewobject", id, "reviewactivity", 100L, "reviewgroup", id == 7 ? 1L : 0L);
            TestData.row(obj, "entryentity_dimension", "dimension", 300L, "dimensionvalue", "85");
            TestData.row(obj, "entryentity_dimension", "dimension", 301L, "dimensionvalue", "B");
            TestData.row(obj, "entryentity_mapbefore", "mapbeforekey", "99", "mapbeforevalue", "old");
            save(obj);
        }
        ReviewActivityApplicationService app = new ReviewActivityApplicationService();
        // An unsaved activity 100 with no map entries leaves the old rows. The stored activity
        // rebuilds object 7's rows as entry id, block number and name, while object 8, with review
        // group 0, keeps its old row.
        app.updateReviewObjMapBeforePos(TestData.create("oatr_reviewactivity", 100));
        assertEquals(List.of("99-old"), mapBefore(7));
        app.updateReviewObjMapBeforePos(TestData.get("oatr_reviewactivity", 100));
        assertEquals(List.of("11-6-骨干"), mapBefore(7));
        assertEquals(List.of("99-old"), mapBefore(8));
    }

    @Test
    void j53_oneOrDefaultMapEntryOfActivity() {
        ReviewTalentMapQueryService query = new ReviewTalentMapQueryService();
        // Only the requested entry is kept on the returned activity; the default lookup picks
        // entry 11, flagged isdefaultmap, and an unknown entry id gives null.
        assertEquals(List.of(12L), entryIds(query.getOneTalentMapConfig(100L, 12L)));
        assertEquals(List.of(11L), entryIds(query.getDefaultTalentMapConfig(100L)));
        assertNull(query.getOneTalentMapConfig(100L, 99L));
    }

    private static List<Long> entryIds(DynamicObject act) {
        return act.getDynamicObjectCollection("talentmapentry").stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Saves through the helper for the object's own entity name.
     */
    private static void save(DynamicObject obj) {
        new HRBaseServiceHelper(obj.getDynamicObjectType().getName()).saveOne(obj);
    }

    /**
     * Reads the stored object and renders each position row as key-value.
     */
    private static List<String> mapBefore(long objId) {
        return TestData.get("oatr_reviewobject", objId).getDynamicObjectCollection("entryentity_mapbefore").stream()
                .map(r -> r.getString("mapbeforekey") + "-" + r.getString("mapbeforevalue")).collect(Collectors.toList());
    }
}
