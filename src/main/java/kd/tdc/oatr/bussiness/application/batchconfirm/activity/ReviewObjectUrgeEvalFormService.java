/*
 * Builds the confirmation dialog for a batch urge of review object evaluations when validation
 * rejected part of the selection. The handler prepares the count labels and export name, gets
 * column headers and per-row data from the two helpers, and opens the page from ConfirmPageUtil on
 * the list view. The sheet shows name, number and evaluation status plus an operable flag and
 * reason taken from the validation messages. The close callback carries CLOSE_CALLBACK_ACTION back
 * to the calling plugin.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * @description 批量催办盘点评估
 */
public class ReviewObjectUrgeEvalFormService extends BatchConfirmBaseFormService {

    public static final String OP_KEY = "donothing_urge";

    /**
     * Action id placed on the close callback, so the receiving plugin can recognize that the urge
     * confirm page has closed.
     */
    public static final String CLOSE_CALLBACK_ACTION = "urgeAction";

    /**
     * Keys used both as header column keys and as row map keys; the two must stay equal for values
     * to appear.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";
    private static final String EXCEL_EMP_NUM = "empnum";
    private static final String EXCEL_EMP_NAME = "empname";
    private static final String EXCEL_SUPER_EVAL_STATUS = "superevalstatus";

    /**
     * Shows the confirm page and returns true; the cast requires the plugin's view to be a list
     * view.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();

        //字符
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewObjectUrgeEvalFormService_1", "tdc-oatr-business", allRowsSize);
        // Number of rows that can be urged, for example 12 selected minus 5 failed gives "7".
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作催办盘点评估的数据：", "ReviewObjectUrgeEvalFormService_2", "tdc-oatr-business");
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewObjectUrgeEvalFormService_3", "tdc-oatr-business");
        // The date is formatted as yyyyMMdd digits, which %S upper-casing leaves as they are.
        String excelName = String.format(ResManager.loadKDString("催办盘点评估确认数据_%S", "ReviewObjectUrgeEvalFormService_4", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));

        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewObjectUrgeEvalFormService_5", "tdc-oatr-business");


        // 表格数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);

        // Binds the dialog's close event to formPlugin under this action id.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, CLOSE_CALLBACK_ACTION));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewObjectUrgeEvalFormService_6", "tdc-oatr-business"));
        listView.showForm(confirmPage);

        return true;
    }

    /**
     * Columns appear in this order: can-urge flag, reason, name, number, evaluation status.
     */
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        // 是否可催办
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可催办", "ReviewObjectUrgeEvalFormService_10", "tdc-oatr-business")));
        // 不可催办原因
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可催办原因", "ReviewObjectUrgeEvalFormService_11", "tdc-oatr-business")));

        headDataList.add(new HRExportHeadObject(EXCEL_EMP_NAME, ResManager.loadKDString("员工姓名", "ReviewObjectUrgeEvalFormService_7", "tdc-oatr-business")));
        headDataList.add(new HRExportHeadObject(EXCEL_EMP_NUM, ResManager.loadKDString("工号", "ReviewObjectUrgeEvalFormService_8", "tdc-oatr-business")));
        headDataList.add(new HRExportHeadObject(EXCEL_SUPER_EVAL_STATUS, ResManager.loadKDString("盘点评估状态", "ReviewObjectUrgeEvalFormService_9", "tdc-oatr-business")));
        return headDataList;
    }

    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Covers every selected row, not only failed ones; a key whose text is not a long makes
        // Long.valueOf throw.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper reviewObjHelper = new HRBaseServiceHelper("oatr_reviewobject");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Only the evaluation status is loaded here, unlike the start flow, which also reads the
        // review status.
        String selectedFields = "employee.name,employee.empnumber,superevalstatus";

        DynamicObject[] reviewObjs = reviewObjHelper.query(selectedFields, new QFilter[]{qFilter});

        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 将错误信息按主键合并
        Map<Long, String> errorInfoMap = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        String yesName = ResManager.loadKDString("是", "ReviewObjectUrgeEvalFormService_12", "tdc-oatr-business");
        String noName = ResManager.loadKDString("否", "ReviewObjectUrgeEvalFormService_13", "tdc-oatr-business");
        List<Map<String, Object>> exportData = new ArrayList<>(reviewObjs.length);
        for (DynamicObject reviewObj : reviewObjs) {
            //行数据
            Map<String, Object> row = new HashMap<>(16);
            // 员工
            DynamicObject employee = reviewObj.getDynamicObject("employee");
            //姓名
            row.put(EXCEL_EMP_NAME, employee != null ? employee.getString("name") : "");
            //工号
            row.put(EXCEL_EMP_NUM, employee != null ? employee.getString("empnumber") : "");
            //盘点评估状态
            row.put(EXCEL_SUPER_EVAL_STATUS, SuperEvalStatusEnum.getName(reviewObj.getString("superevalstatus")));

            long billId = reviewObj.getLong("id");
            // No recorded message means the row can be urged; it gets the yes label and a null
            // reason.
            String errorMessage = errorInfoMap.get(billId);

            row.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? yesName : noName);
            row.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);

            exportData.add(row);
        }

        return exportData;
    }
}
