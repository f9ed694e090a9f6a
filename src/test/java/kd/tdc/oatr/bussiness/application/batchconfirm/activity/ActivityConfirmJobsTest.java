/*
 * Tests the batch-confirmation form services against the TestData store and a ListView that
 * records the forms it shows, the error notifications it raises and the operations it invokes. run
 * seeds review objects, marks a leading slice of them as failed in an OperationResult, selects
 * every row and calls handleValidateResult. page then checks the one confirmation form that call
 * showed. The J74 tests drive the finish-calibration pre-check through
 * callValidatorBeforeDoOperation and callOperateCloseCallback, and check which follow-up each
 * input leads to: a report page, a confirm page or a re-invoked operation. Every helper shares the
 * view and plugin fields, so setUp rebinds them before each test.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.oatr.bussiness.TestData;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;

class ActivityConfirmJobsTest {

    /**
     * Export file names are expected to end with an underscore plus today's date in the compact
     * year-month-day digits that BASIC_ISO_DATE prints.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    private final ListView view = new ListView();
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();

    @BeforeEach
    void setUp() {
        // Reset runs before any put, so each test sees only the rows it seeds itself; the helpers
        // reuse the same ids from test to test.
        TestData.reset();
        plugin.setView(view);
    }

    /** Stores n review objects (the last without employee), fails the first `failing`, runs the dispatch. */
    private boolean run(BatchConfirmBaseFormService svc, String opKey, int n, int failing) {
        // Worked example for n=10 and failing=3: review objects 100..109 and employees 900..909
        // are stored; errors are recorded for pks 100, 101 and 102 with messages 错0, 错1 and 错2;
        // object 109 has no employee, so employee 909 is stored but never referenced.
        OperationResult result = new OperationResult();
        Object[] pks = new Object[n];
        for (int i = 0; i < n; i++) {
            long id = 100L + i;
            TestData.put("hrpi_employee", 900L + i, "name", "员工" + i, "empnumber", "E" + i);
            // Only the last object gets a null employee, so page can find its row under an empty
            // employee number. Its index n-1 is never below failing in these tests, so that row
            // always counts as operable.
            TestData.put("oatr_reviewobject", id, "employee", i < n - 1 ? 900L + i : null,
                    "reviewstatus", ObjectStatusEnum.GOING_UNCHECK.getCode(), "superevalstatus", SuperEvalStatusEnum.GOING.getCode());
            pks[i] = id;
            if (i < failing) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(id);
                info.setMessage("错" + i);
                result.addErrorInfo(info);
            }
        }
        view.setSelectedRows(pks);
        // n is passed as the selected count. The boolean returned is the service's own result,
        // which the tests expect to be true both when some rows fail and when all of them fail.
        return svc.handleValidateResult(result, new FormOperate(opKey, view), n, plugin);
    }

    /** The one page shown: checks counts, callback and rows, returns it. */
    private FormShowParameter page(int n, int failing, String action, String fitLbl, String excel, String... cols) {
        assertEquals(1, view.getShownForms().size());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("共选中数据：" + n, page.getCustomParam("lbl_allnum"));
        // The fit count is the selection minus the failures; for example, 10 selected with 3
        // failing gives "7".
        assertEquals(String.valueOf(n - failing), page.getCustomParam("lbl_fitnum"));
        assertEquals(fitLbl, page.getCustomParam("lbl_fit"));
        assertEquals(String.valueOf(failing), page.getCustomParam("lbl_nofitnum"));
        assertEquals(excel + "_" + TODAY, page.getCustomParam("excelname"));
        assertEquals(action, page.getCloseCallBack().getActionId());
        assertEquals("操作确认", page.getCaption());
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) page.getCustomParam("headdatalist");
        // The order of column keys is asserted exactly, so adding or reordering a head column
        // breaks the matching test.
        assertEquals(List.of(cols), head.stream().map(HRExportHeadObject::getKey).collect(Collectors.toList()));
        Map<String, Map<String, Object>> rows = new HashMap<>();
        ((List<Map<String, Object>>) page.getCustomParam("exportdatalist")).forEach(r -> rows.put((String) r.get("empnum"), r));
        assertEquals(n, rows.size());
        // E0 is always among the failures because each caller passes failing of at least 1, so its
        // row carries the first error message as its reason.
        assertEquals("否", rows.get("E0").get("isoperable"));
        assertEquals("错0", rows.get("E0").get("cannotoperatereason"));
        assertEquals("员工0", rows.get("E0").get("empname"));
        Map<String, Object> noEmp = rows.get("");
        assertEquals("是", noEmp.get("isoperable"));
        assertNull(noEmp.get("cannotoperatereason"));
        assertEquals("", noEmp.get("empname"));
        // The super-eval status column is checked only when the head has more than five keys,
        // which among the callers is the six-column start-super-eval page. The urge page lists
        // that column too, but its five-key head skips the check.
        if (head.size() > 5) {
            assertEquals(SuperEvalStatusEnum.getName("B"), noEmp.get("superevalstatus"));
        }
        return page;
    }

    @Test
    void j71_calcPercentSomeFailShowsConfirmPage() {
        assertTrue(run(new CalcPercentPositionFormService(), CalcPercentPositionFormService.OP_KEY, 10, 3));
        FormShowParameter page = page(10, 3, "calcpercentpositionAction", "符合条件的数据：", "计算百分比落位确认数据",
                "isoperable", "cannotoperatereason", "empname", "empnum", "reviewstatus");
        assertEquals("不符合条件的数据：", page.getCustomParam("lbl_nofit"));
        assertEquals("存在不符合条件的数据，请修改后重试。", page.getCustomParam("lbl_final"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) page.getCustomParam("exportdatalist");
        // The status is exported through ObjectStatusEnum.getName and not as the stored code.
        assertEquals(ObjectStatusEnum.getName("C"), rows.get(0).get("reviewstatus"));
    }

    @Test
    void j71_calcPercentAllFailShowsOnlyErrors() {
        // When every selected row fails (2 of 2), no page opens. The messages are instead joined
        // with a newline into a single error notification, and the call still returns true.
        assertTrue(run(new CalcPercentPositionFormService(), CalcPercentPositionFormService.OP_KEY, 2, 2));
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(List.of("错0\n错1"), view.getErrorNotifications());
    }

    @Test
    void j72_startSuperEvalSomeFailShowsConfirmPage() {
        assertTrue(run(new ReviewObjectStartSuperEvalFormService(), ReviewObjectStartSuperEvalFormService.OP_KEY, 10, 3));
        FormShowParameter page = page(10, 3, "startsuperevalAction", "符合条件，可操作启动盘点评估的数据：", "启动盘点评估确认数据",
                "isoperable", "cannotoperatereason", "empname", "empnum", "reviewstatus", "superevalstatus");
        assertEquals("该操作不可撤销，请确认是否继续？", page.getCustomParam("lbl_final"));
        assertEquals("是否可启动", ((List<HRExportHeadObject>) page.getCustomParam("headdatalist")).get(0).getCaption());
    }

    @Test
    void j73_urgeEvalSomeFailShowsConfirmPage() {
        assertTrue(run(new ReviewObjectUrgeEvalFormService(), ReviewObjectUrgeEvalFormService.OP_KEY, 12, 5));
        FormShowParameter page = page(12, 5, "urgeAction", "符合条件，可操作催办盘点评估的数据：", "催办盘点评估确认数据",
                "isoperable", "cannotoperatereason", "empname", "empnum", "superevalstatus");
        List<HRExportHeadObject> head = (List<HRExportHeadObject>) page.getCustomParam("headdatalist");
        assertEquals(List.of("是否可催办", "不可催办原因"), List.of(head.get(0).getCaption(), head.get(1).getCaption()));
    }

    // ---- J74 finish-calibration pre-check ----

    private final OnlineCalibrationFinishFormService finish = new OnlineCalibrationFinishFormService();

    /**
     * Seeds session 5 with the given mandatory-reason flag and two records. Record 21 moves from
     * 2-C to 3-B with reason r1Reason. Record 22 moves from 2-C to r2Result with reason "ok".
     */
    private BeforeDoOperationEventArgs precheck(String mustReason, String r1Reason, String r2Result) {
        TestData.put("oatr_calibratesession", 5L, "number", "S5", "name", "Q2校准", "calibratereason", mustReason);
        TestData.put("hrpi_employee", 901L, "name", "张三", "empnumber", "E1");
        TestData.put("hrpi_employee", 902L, "name", "李四", "empnumber", "E2");
        TestData.put("oatr_onlinecalibration", 21L, "employee", 901L, "calibratesession", 5L,
                "calibrateresult", "3-B", "calibratebefore", "2-C", "calibratereason", r1Reason);
        TestData.put("oatr_onlinecalibration", 22L, "employee", 902L, "calibratesession", 5L,
                "calibrateresult", r2Result, "calibratebefore", "2-C", "calibratereason", "ok");
        view.setSelectedRows(21L, 22L);
        // The service reads the session id from the view's show parameter, so session 5 must be
        // set there before the check runs.
        view.getFormShowParameter().setCustomParam("calSessionId", 5L);
        // An operation key other than finishcalibrate passes through uncancelled. The
        // finishcalibrate call that follows is always cancelled, and each test then checks what
        // that call left behind.
        BeforeDoOperationEventArgs other = new BeforeDoOperationEventArgs(new FormOperate("save", view));
        finish.callValidatorBeforeDoOperation(other, "finishcalibrate", plugin);
        assertFalse(other.isCancel());
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("finishcalibrate", view));
        finish.callValidatorBeforeDoOperation(args, "finishcalibrate", plugin);
        assertTrue(args.isCancel());
        return args;
    }

    @Test
    void j74_missingMandatoryReasonShowsNoPassReport() {
        // With reasons mandatory, record 21 changes without a reason and is the only row in the
        // no-pass report. Record 22, with an empty result, does not appear, so noPassNum is "1".
        // No operation is re-invoked.
        precheck("1", "", "");
        assertEquals(1, view.getShownForms().size());
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("oatr_finishcalnopass", page.getFormId());
        assertEquals(ShowType.Modal, page.getOpenStyle().getShowType());
        assertEquals("1", page.getCustomParam("noPassNum"));
        assertEquals("完成校准确认数据_" + TODAY, page.getCustomParam("excelname"));
        assertEquals(6, ((List<?>) page.getCustomParam("headdatalist")).size());
        assertEquals(List.of(Map.of("number", "S5", "name", "Q2校准", "empName", "张三", "empNum", "E1", "isoperable", "否",
                "cannotoperatereason", "人员在校准会位置发生改变，但未填写校准原因。")), page.getCustomParam("exportdatalist"));
        assertTrue(view.getInvokedOperations().isEmpty());
    }

    @Test
    void j74_allChangedWithReasonReinvokesOperation() {
        // Both records change and have reasons, so no page opens. The operation is invoked again
        // with isopcancel "0", and running the pre-check on that same operate then leaves it
        // uncancelled, which keeps the check from looping.
        FormOperate operate = (FormOperate) precheck("1", "理由", "4-A").getSource();
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(1, view.getInvokedOperations().size());
        ListView.Operation op = view.getInvokedOperations().get(0);
        assertEquals("finishcalibrate", op.opKey());
        assertEquals("0", op.option().getVariableValue("isopcancel", null));
        BeforeDoOperationEventArgs again = new BeforeDoOperationEventArgs(operate);
        finish.callValidatorBeforeDoOperation(again, "finishcalibrate", plugin);
        assertFalse(again.isCancel());
    }

    @Test
    void j74_optionalReasonAsksConfirmAndCloseCallbackFinishes() {
        // With reasons optional, the missing reason asks for confirmation instead of blocking. The
        // expected counts are 1 extra, 0 fit and 1 not fit, each shown with flag "1" or "0".
        precheck("0", "", "");
        FormShowParameter page = view.getShownForms().get(0);
        assertEquals("oatr_finishvaliconfirm", page.getFormId());
        assertEquals("finishCalibrateAction", page.getCloseCallBack().getActionId());
        assertEquals("共选择人数：2：", page.getCustomParam("lbl_allnum"));
        assertEquals(List.of("1", "0", "1"), List.of(page.getCustomParam("lbl_fitnumext"), page.getCustomParam("lbl_fitnum"),
                page.getCustomParam("lbl_nofitnum")));
        assertEquals(List.of("1", "0", "1"), List.of(page.getCustomParam("isShowExt"), page.getCustomParam("isShowFit"),
                page.getCustomParam("isShowNotFit")));
        assertEquals(2, ((List<?>) page.getCustomParam("exportdatalist")).size());
        // A confirming close callback invokes actualfinishcalibrate and not finishcalibrate, with
        // isopcancel "0".
        finish.callOperateCloseCallback(new ClosedCallBackEvent("finishCalibrateAction", Map.of("iscofirm", true)), plugin);
        ListView.Operation op = view.getInvokedOperations().get(0);
        assertEquals("actualfinishcalibrate", op.opKey());
        assertEquals("0", op.option().getVariableValue("isopcancel", null));
        // A close callback without return data only clears the selection; the single earlier
        // invocation stays the only one.
        finish.callOperateCloseCallback(new ClosedCallBackEvent("finishCalibrateAction", null), plugin);
        assertTrue(view.isSelectionCleared());
        assertEquals(1, view.getInvokedOperations().size());
    }
}
