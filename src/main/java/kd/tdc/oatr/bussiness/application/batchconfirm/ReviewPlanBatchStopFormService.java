/*
 * Builds the confirmation dialog for a batch "stop" on review plans when part of the selection
 * fails validation. handleValidateResultForSomeFail assembles the counts, the prompts and a
 * date-stamped file name. It asks the two hooks for spreadsheet headers and rows, then shows the
 * ConfirmPageUtil page on the list view. Both hooks call ReviewPlanOpExcelExportService, and the
 * row hook first loads the selected plans from oatr_reviewplans.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * 盘点计划批量终止业务服务实现
 */
public class ReviewPlanBatchStopFormService extends BatchConfirmBaseFormService {

    /**
     * 处理部分校验通过。
     *
     * @param operationResult 调用操作返回结果
     * @param operate         当前操作
     * @param allRowsSize     选中的总数量
     * @param failSize        不满足条件的数量
     * @param formPlugin      调用发起表单插件
     * @return boolean 校验是否拦截，true表示拦截
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
        // A list view is required here, because a different view type makes the cast fail with
        // ClassCastException.
        IListView listView = (IListView) formPlugin.getView();
        // 弹框上说明信息
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchStopFormService_0", "tdc-oatr-business", allRowsSize);
        // Evaluated left to right, so 5 selected with 1 failing becomes the number 4 and then the
        // string "4".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可操作终止的数据：", "ReviewPlanBatchStopFormService_1", "tdc-oatr-business");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchStopFormService_2", "tdc-oatr-business");
        // Today's date is inserted as yyyyMMdd digits, which are unaffected by the upper-casing %S
        // conversion.
        String excelName = String.format(ResManager.loadKDString("盘点计划终止确认数据_%S", "ReviewPlanBatchStopFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("终止后盘点计划将无法修改且无法被盘点活动引用， 该操作不可撤销，确定要继续吗？", "ReviewPlanBatchStopFormService_4", "tdc-oatr-business");
        // 获取导出表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 获取导出数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 构建弹出页面
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The callback carries "stop" as its action id, so the plugin can tell when this
        // particular dialog closes.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "stop"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchStopFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        // Returning true stops the operation here and leaves the decision to the dialog.
        return true;
    }

    /**
     * With the key "stop", the export service appends the can-stop and reason columns.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        String opKey = operate.getOperateKey();
        // The operation's view is cast the same way and must also be a list view.
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        // Exported rows follow the current list selection. A primary key that is not numeric makes
        // Long.valueOf throw NumberFormatException.
        IListView listView = (IListView) formPlugin.getView();
        // 查询出数据行
        List<Long> pkIds = listView.getSelectedRows().stream().map(p -> Long.valueOf(p.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Reads only the plan fields that the export service needs for each row.
        DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate", new QFilter[]{qFilter});
        // Failure messages from operationResult are joined to these plans by id.
        return excelExportService.createExcelExportData(operationResult, reviewPlans);
    }
}
