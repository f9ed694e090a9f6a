/*
 * Builds the confirmation dialog for a batch "start" on review plans when only some of the
 * selected rows pass validation. handleValidateResultForSomeFail builds the count labels, the
 * localized prompts and a dated file name. It then fetches headers and rows through the two
 * overridden hooks and shows the ConfirmPageUtil page on the list view. Both hooks call
 * ReviewPlanOpExcelExportService. The data hook first queries oatr_reviewplans for every selected
 * row.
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
 * @Description : 盘点计划启动批量启动业务服务实现
 */
public class ReviewPlanBatchStartFormService extends BatchConfirmBaseFormService {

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
        // This cast requires the calling plugin to belong to a list, or it throws
        // ClassCastException.
        IListView listView = (IListView) formPlugin.getView();
        // 弹框上说明信息
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchStartFormService_0", "tdc-oatr-business", allRowsSize);
        // Arithmetic is evaluated before the concatenation, so allRowsSize 8 and failSize 2
        // produce the label "6".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可操作启动的数据：", "ReviewPlanBatchStartFormService_1", "tdc-oatr-business");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchStartFormService_2", "tdc-oatr-business");
        // BASIC_ISO_DATE formats today as plain yyyyMMdd digits, and upper-casing through %S does
        // not change them.
        String excelName = String.format(ResManager.loadKDString("盘点计划启动确认数据_%S", "ReviewPlanBatchStartFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("启动后计划将无法删除，该操作不可撤销，确定要继续吗？", "ReviewPlanBatchStartFormService_4", "tdc-oatr-business");
        // 获取导出表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 获取导出数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 构建弹出页面
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The action id "start" is what the plugin receives when this dialog closes, which
        // separates it from the other batch dialogs.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "start"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchStartFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        // A true result stops the operation here, so nothing runs until the user answers the
        // dialog.
        return true;
    }

    /**
     * The key "start" selects the can-start and reason columns in the export service.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        String opKey = operate.getOperateKey();
        // As above, the operation's view must be a list view for this cast to succeed.
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        // Only the rows selected in the list are exported. Their primary keys must parse as long
        // values, or Long.valueOf throws NumberFormatException.
        IListView listView = (IListView) formPlugin.getView();
        // 查询出数据行
        List<Long> pkIds = listView.getSelectedRows().stream().map(p -> Long.valueOf(p.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Fetches just the plan fields that the export service reads for each row.
        DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate", new QFilter[]{qFilter});
        // The export service pairs each loaded plan with its failure messages from operationResult
        // by id.
        return excelExportService.createExcelExportData(operationResult, reviewPlans);
    }
}
