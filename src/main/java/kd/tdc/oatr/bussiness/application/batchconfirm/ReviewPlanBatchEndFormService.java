/*
 * Builds the confirmation dialog shown when a batch "end" on review plans passes validation for
 * only some of the selected rows. handleValidateResultForSomeFail works out the counts and
 * localized labels, calls the two export hooks for column headers and one row per selected plan,
 * and opens the page from ConfirmPageUtil on the list view. Both hooks hand off to
 * ReviewPlanOpExcelExportService. The header hook passes it the operation key, and the data hook
 * first loads the selected plans from oatr_reviewplans.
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
 * @Description :盘点计划完成批量操作业务服务实现
 */
public class ReviewPlanBatchEndFormService extends BatchConfirmBaseFormService {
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
        // The plugin must sit on a list view, because any other view type makes this cast throw
        // ClassCastException.
        IListView listView = (IListView) formPlugin.getView();
        // 弹框上说明信息
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewPlanBatchEndFormService_0", "tdc-oatr-business", allRowsSize);
        // The subtraction runs before the string concatenation, so 10 selected rows with 3 failing
        // give "7", not "103".
        String fitNumLbl = allRowsSize - failSize + "";
        String fitLbl = ResManager.loadKDString("符合条件，可操作完成的数据：", "ReviewPlanBatchEndFormService_1", "tdc-oatr-business");
        String noFitNumLbl = failSize + "";
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewPlanBatchEndFormService_2", "tdc-oatr-business");
        // The date is written as eight digits, year then month then day. The %S conversion
        // upper-cases its argument, which leaves the digits unchanged.
        String excelName = String.format(ResManager.loadKDString("盘点计划完成确认数据_%S", "ReviewPlanBatchEndFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
        String finalLbl = ResManager.loadKDString("完成后，计划将无法修改且无法被盘点活动引用。该操作不可撤销，是否继续？", "ReviewPlanBatchEndFormService_4", "tdc-oatr-business");
        // 获取导出表头
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        // 获取导出数据
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);
        // 构建弹出页面
        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);
        // The action id "end" lets the plugin's close handling tell which batch action this dialog
        // belongs to.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, "end"));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewPlanBatchEndFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);
        // Returning true halts the operation at this point, so going ahead depends on the dialog
        // and its callback.
        return true;
    }

    /**
     * Passing the operation key "end" makes the export service add the is-completable and reason
     * columns.
     */
    @Override
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        String opKey = operate.getOperateKey();
        // The same list-view precondition applies here, but the view is taken from the operation
        // rather than from the plugin.
        IListView listView = (IListView) operate.getView();
        String formId = listView.getBillFormId();
        return excelExportService.createExcelHeadData(opKey, formId);
    }

    @Override
    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        ReviewPlanOpExcelExportService excelExportService = new ReviewPlanOpExcelExportService();
        // Rows come from the current list selection, not from operationResult. Each primary key
        // must print as a number, or Long.valueOf throws NumberFormatException.
        IListView listView = (IListView) formPlugin.getView();
        // 查询出数据行
        List<Long> pkIds = listView.getSelectedRows().stream().map(p -> Long.valueOf(p.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("oatr_reviewplans");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Loads the plan fields that the export service reads when it builds each row.
        DynamicObject[] reviewPlans = hrBaseServiceHelper.query("number,name,activitynum,planstatus,reviewyear,startdate,enddate", new QFilter[]{qFilter});
        // Failure messages in operationResult are matched to these plans by id to fill the two
        // operability columns.
        return excelExportService.createExcelExportData(operationResult, reviewPlans);
    }
}
