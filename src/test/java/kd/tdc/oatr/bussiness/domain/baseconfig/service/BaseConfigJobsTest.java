/*
 * Exercises base-configuration lookups: grid templates, review dimensions, evaluation schemes and
 * items, the scheme preview map and review activity templates. setUp saves evaluation item 80 with
 * one grade, and scheme 50 with grade A at 90 and three item rows: item 80 at weight 0.6, item 81
 * at 0.4 (that item is never stored) and a row with no item at 0.1. Each test reads back through a
 * query service and compares single fields, some of them flattened paths into entry rows.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;

class BaseConfigJobsTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
        DynamicObject item = TestData.create("oatr_evaitem", 80, "name", "沟通", "description", "d", "iscurrentversion", "1");
        TestData.row(item, "gradeentry", "gradename", "好", "gradescore", "5");
        save(item);
        DynamicObject scheme = TestData.create("oatr_evascheme", 50, "datasource", "1", "evaltype", "2",
                "scorelower", "0", "scoreupper", "100", "dimension", 300L);
        TestData.row(scheme, "schemegradeentry", "gradename", "A", "gradescore", "90");
        TestData.row(scheme, "entryentity", "evaluationitem", 80L, "weight", "0.6");
        TestData.row(scheme, "entryentity", "evaluationitem", 81L, "weight", "0.4");
        TestData.row(scheme, "entryentity", "weight", "0.1");
        save(scheme);
    }

    private static void save(DynamicObject obj) {
        new HRBaseServiceHelper(obj.getDynamicObjectType().getName()).saveOne(obj);
    }

    @Test
    void j54_gridTemplateConfigAndUpdateTime() {
        // A fixed timestamp, compared by equality only.
        Date time = new Date(1704067200000L);
        TestData.put("oatr_gridtemplate", 40, "number", "G1", "gridconfig_tag", "{\"a\":1}", "updatetime", time);
        GridTemplateQueryService query = new GridTemplateQueryService();
        // The config text comes back unchanged, and an unknown template id gives null.
        assertEquals("{\"a\":1}", query.getGridConfigInfo(40L));
        assertEquals(time, query.getUpdateTime(40L));
        assertEquals("G1", query.getGridTemplate(40L).getString("number"));
        assertNull(query.getGridConfigInfo(41L));
    }

    @Test
    void j55_reviewDimensionsByNumberAndIds() {
        TestData.put("oatr_reviewdimension", 300, "number", "PERF", "name", "绩效");
        TestData.put("oatr_reviewdimension", 301, "number", "POT", "name", "潜力");
        ReviewDimensionQueryService query = new ReviewDimensionQueryService();
        DynamicObject dim = query.getReviewDimension("PERF");
        assertEquals(300L, dim.getLong("id"));
        assertEquals("绩效", dim.getString("name"));
        assertEquals("POT", query.getReviewDimension(301L).getString("number"));
        // Unknown id 302 is ignored, so two of the three ids are found.
        assertEquals(2, query.getReviewDimensions(List.of(300L, 301L, 302L)).size());
        // No assertion follows: this passes only if the collection returned for an unknown id
        // accepts add.
        query.getReviewDimensions(List.of(302L)).add(dim);
    }

    @Test
    void j56_schemesAndItemsWithGrades() {
        EvaluationSchemeQueryService schemes = new EvaluationSchemeQueryService();
        DynamicObject scheme = schemes.getEvaluationSchemeWithExt(50L);
        assertEquals("1", scheme.getString("datasource"));
        assertEquals("100", scheme.getString("scoreupper"));
        DynamicObject grade = scheme.getDynamicObjectCollection("schemegradeentry").get(0);
        assertEquals("A90", grade.getString("gradename") + grade.getString("gradescore"));
        // The flattened path reads item 80 from the first entry row; null ids give an empty array
        // rather than an exception.
        assertEquals(80L, schemes.listEvaluationSchemes(List.of(50L))[0].getLong("entryentity.evaluationitem.id"));
        assertEquals(0, schemes.listEvaluationSchemes(null).length);
        EvaluationItemQueryService items = new EvaluationItemQueryService();
        assertEquals("1", items.queryEvaluationItem(List.of(80L))[0].getString("iscurrentversion"));
        // The grades variant exposes grade fields as flattened paths such as gradeentry.gradename.
        assertEquals("好", items.queryEvaluationItemWithGrades(List.of(80L))[0].getString("gradeentry.gradename"));
    }

    @Test
    void j57_schemePreviewSkipsMissingItems() {
        // Keys are renamed here (evaltype to evalType, scoreupper to scoreUpper), and each grade
        // becomes an option whose label and value are both its name.
        Map<String, Object> res = new EvaluationSchemeQueryService().getSchemeFullDataForPreview(50L);
        assertEquals("1", res.get("datasource"));
        assertEquals("2", res.get("evalType"));
        assertEquals("100", res.get("scoreUpper"));
        assertEquals(List.of(Map.of("label", "A", "value", "A", "score", "90")), res.get("gradeOptions"));
        // Of the three scheme rows only item 80 remains; the row pointing at missing item 81 and
        // the row without an item are skipped.
        assertEquals(List.of(Map.of("id", "80", "name", "沟通", "desc", "d", "weight", "0.6",
                "grades", List.of("好"), "scores", List.of("5"))), res.get("evalDetailItems"));
        // An unknown scheme gives null instead of an empty map.
        assertNull(new EvaluationSchemeQueryService().getSchemeFullDataForPreview(51L));
    }

    @Test
    void j65_templatesReadSavedAndCounted() {
        // Template 7 carries a scope tag, a control value and one map entry; template 8 is bare,
        // and both are saved in one call.
        DynamicObject tpl = TestData.create("oatr_reacttpl", 7, "perscopefilter_tag", "{}", "personscopectlstg", "1");
        TestData.row(tpl, "talentmapentry", "xaxisdim", 300L);
        ReviewActivityTemplateService service = new ReviewActivityTemplateService();
        service.save(new DynamicObject[]{tpl, TestData.create("oatr_reacttpl", 8)});
        DynamicObject read = new ReviewActivityApplicationService().getReviewActivityTemplate(7L);
        assertEquals("{}1", read.getString("perscopefilter_tag") + read.getString("personscopectlstg"));
        ReviewActivityTplQueryService query = new ReviewActivityTplQueryService();
        assertEquals(300L, query.getReviewActivityTplTalentMapConfig(7L).getLong("talentmapentry.xaxisdim.id"));
        // The count covers both saved templates, and the id query returns only template 8.
        assertEquals(2, query.countReviewActTpl());
        assertEquals(1, query.queryReviewActTpl(List.of(8L)).length);
    }
}
