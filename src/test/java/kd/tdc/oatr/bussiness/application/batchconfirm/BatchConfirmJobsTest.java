/*
 * Tests the batch confirmation flow for review plans against the in-memory store. It covers
 * exporting plans with their validation failures into sheet rows, and the base dispatch that shows
 * a confirmation page for start, end and stop. Helpers build failing results from pairs of ids and
 * messages, and check the parts of the page that all three operations share.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;

class BatchConfirmJobsTest {

    private static final String NL = System.lineSeparator();
    private final ListView view = new ListView();
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();

    @BeforeEach
    void setUp() {
        // Reset runs first, so stored records, sent messages and the current user (id 1, admin)
        // start clean before any data is stored.
        TestData.reset();
        plugin.setView(view);
        view.setBillFormId("oatr_reviewplans");
    }

    /**
     * Builds a result whose errors come from alternating pk and message arguments, and the same pk
     * may appear more than once. For example, fails(3L, "A", 3L, "B") gives two errors for plan 3.
     */
    static OperationResult fails(Object... pkMsg) {
        OperationResult result = new OperationResult();
        for (int i = 0; i < pkMsg.length; i += 2) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(pkMsg[i]);
            info.setMessage((String) pkMsg[i + 1]);
            result.addErrorInfo(info);
        }
        return result;
    }

    static List<String> keys(List<HRExportHeadObject> head) {
        return head.stream().map(HRExportHeadObject::getKey).collect(Collectors.toList());
    }

    @Test
    void j67_sheetRowJoinsMessagesOfOnePlan() {
        ReviewPlanOpExcelExportService svc = new ReviewPlanOpExcelExportService();
        // The start header has eight columns, the last two being the operable flag and the reason;
        // a save header with no entity has six.
        List<HRExportHeadObject> head = svc.createExcelHeadData("start", "oatr_reviewplans");
        assertEquals(List.of("number", "name", "activitynum", "planstatus", "reviewyear", "date", "isoperable",
                "cannotoperatereason"), keys(head));
        assertEquals("不可启动原因", head.get(7).getCaption());
        assertEquals(6, svc.createExcelHeadData("save", null).size());
        // Plan 3 has every field set, while plan 4 has only a number and a status, so its year and
        // date cells come out empty.
        DynamicObject p3 = TestData.put("oatr_reviewplans", 3L, "number", "P3", "name", "年度计划", "activitynum", 2,
                "planstatus", "B", "reviewyear", Date.valueOf("2024-12-30"), "startdate", Date.valueOf("2024-01-01"),
                "enddate", Date.valueOf("2024-12-31"));
        DynamicObject p4 = TestData.put("oatr_reviewplans", 4L, "number", "P4", "planstatus", "A");
        // Both of plan 3's errors land in one row, joined by NL in their original order, and that
        // row is marked not operable. The year 2024-12-30 becomes 2024, the two dates are joined
        // as start~end, and activitynum 2 becomes a string.
        List<Map<String, Object>> rows = svc.createExcelExportData(fails(3L, "A", 3L, "B"), new DynamicObject[]{p3, p4});
        assertEquals(Map.of("number", "P3", "name", "年度计划", "activitynum", "2", "planstatus", PlanStatusEnum.getName("B"),
                "reviewyear", "2024", "date", "2024-01-01~2024-12-31", "isoperable", "否", "cannotoperatereason", "A" + NL + "B"),
                rows.get(0));
        assertEquals("是", rows.get(1).get("isoperable"));
        assertNull(rows.get(1).get("cannotoperatereason"));
        assertEquals("", rows.get(1).get("reviewyear"));
        assertEquals("", rows.get(1).get("date"));
    }

    /** Stores `selected` plans, fails the first `failing`, runs the base dispatch and returns the one page shown. */
    private FormShowParameter confirm(BatchConfirmBaseFormService svc, String opKey, int selected, int failing) {
        // Ids start at 10. Each of the first failing plans also gets the message "bad" plus its
        // index, which fills errs completely. For example, selected 8 and failing 2 give errors
        // for ids 10 and 11.
        Object[] pks = new Object[selected];
        Object[] errs = new Object[failing * 2];
        for (int i = 0; i < selected; i++) {
            TestData.put("oatr_reviewplans", 10L + i, "number", "P" + i, "planstatus", "A");
            pks[i] = 10L + i;
            if (i < failing) {
                errs[i * 2] = 10L + i;
                errs[i * 2 + 1] = "bad" + i;
            }
        }
        view.setSelectedRows(pks);
        // handleValidateResult must return true and show exactly one page, whose close callback
        // returns the operation key to this plugin.
        assertTrue(svc.handleValidateResult(fails(errs), new FormOperate(opKey, view), selected, plugin));
        assertEquals(1, view.getShownForms().size());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("操作确认", page.getCaption());
        assertEquals(opKey, page.getCloseCallBack().getActionId());
        assertSame(plugin, page.getCloseCallBack().getPlugin());
        // The page shows all selected plans, the count that fit (selected minus failing) and the
        // count that do not (failing). For example, 8 selected and 2 failing give 8, 6 and 2.
        assertEquals("共选中数据：" + selected, page.getCustomParam("lbl_allnum"));
        assertEquals(String.valueOf(selected - failing), page.getCustomParam("lbl_fitnum"));
        assertEquals(String.valueOf(failing), page.getCustomParam("lbl_nofitnum"));
        assertEquals("不符合条件，将自动为您跳过的数据：", page.getCustomParam("lbl_nofit"));
        // Every selected plan appears as a row. Failing plans are marked 否, and passing plans are
        // marked 是 with no reason.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.getCustomParam("exportdatalist");
        assertEquals(selected, rows.size());
        assertEquals(failing, rows.stream().filter(r -> "否".equals(r.get("isoperable"))).count());
        assertEquals(selected - failing, rows.stream().filter(r -> "是".equals(r.get("isoperable"))
                && r.get("cannotoperatereason") == null).count());
        return page;
    }

    static String today() {
        // BASIC_ISO_DATE formats today as yyyyMMdd, the suffix expected on the export file name.
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * Each confirmation page carries an eight-column header, and its last two captions are the
     * flag and reason titles for that operation.
     */
    static List<String> lastTwoCaptions(FormShowParameter page) {
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) page.getCustomParam("headdatalist");
        assertEquals(8, head.size());
        return List.of(head.get(6).getCaption(), head.get(7).getCaption());
    }

    @Test
    void j68_batchStartShowsConfirmPage() {
        // Eight plans selected with two failing; the separate check repeats the fit count of 6
        // that confirm already verified.
        FormShowParameter page = confirm(new ReviewPlanBatchStartFormService(), "start", 8, 2);
        assertEquals("6", page.getCustomParam("lbl_fitnum"));
        assertEquals("符合条件，可操作启动的数据：", page.getCustomParam("lbl_fit"));
        assertEquals("启动后计划将无法删除，该操作不可撤销，确定要继续吗？", page.getCustomParam("lbl_final"));
        assertEquals("盘点计划启动确认数据_" + today(), page.getCustomParam("excelname"));
        assertEquals(List.of("是否可启动", "不可启动原因"), lastTwoCaptions(page));
    }

    @Test
    void j69_batchEndShowsConfirmPage() {
        // Ten plans selected with three failing, so the shared checks expect seven that fit and
        // three skipped.
        FormShowParameter page = confirm(new ReviewPlanBatchEndFormService(), "end", 10, 3);
        assertEquals("符合条件，可操作完成的数据：", page.getCustomParam("lbl_fit"));
        assertEquals("完成后，计划将无法修改且无法被盘点活动引用。该操作不可撤销，是否继续？", page.getCustomParam("lbl_final"));
        assertEquals("盘点计划完成确认数据_" + today(), page.getCustomParam("excelname"));
        assertEquals(List.of("是否可完成", "不可完成原因"), lastTwoCaptions(page));
    }

    @Test
    void j70_batchStopShowsConfirmPage() {
        // Five plans selected with one failing, the smallest case, so four are expected to fit.
        FormShowParameter page = confirm(new ReviewPlanBatchStopFormService(), "stop", 5, 1);
        assertEquals("符合条件，可操作终止的数据：", page.getCustomParam("lbl_fit"));
        assertEquals("终止后盘点计划将无法修改且无法被盘点活动引用， 该操作不可撤销，确定要继续吗？", page.getCustomParam("lbl_final"));
        assertEquals("盘点计划终止确认数据_" + today(), page.getCustomParam("excelname"));
        assertEquals(List.of("是否可终止", "不可终止原因"), lastTwoCaptions(page));
    }
}
