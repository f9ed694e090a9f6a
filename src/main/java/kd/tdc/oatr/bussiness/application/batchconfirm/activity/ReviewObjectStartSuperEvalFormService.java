/*
 * Builds the confirmation dialog shown when a batch request to start evaluation on review objects
 * has some selected rows failing validation. The overridden handler builds localized count labels
 * and an export file name. It then gets spreadsheet column headers and one row per selected review
 * object from the two helper methods, and opens the page from ConfirmPageUtil on the list view.
 * Header keys and row map keys come from the same EXCEL_ constants, so each row value lands under
 * its column. The dialog reports back to the calling plugin through a close callback tagged with
 * CLOSE_CALLBACK_ACTION.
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
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * @description 批量启动盘点评估
 */
public class ReviewObjectStartSuperEvalFormService extends BatchConfirmBaseFormService {

    public static final String OP_KEY = "donothing_startsupereval";

    /**
     * Action id carried by the close callback, so the plugin that gets the dialog's close event
     * can tell this confirm page apart from others.
     */
    public static final String CLOSE_CALLBACK_ACTION = "startsuperevalAction";

    /**
     * Column keys shared by the header list and every row map; changing a key in only one of the
     * two places leaves that column empty.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";
    private static final String EXCEL_EMP_NUM = "empnum";
    private static final String EXCEL_EMP_NAME = "empname";
    private static final String EXCEL_REVIEW_STATUS = "reviewstatus";
    private static final String EXCEL_SUPER_EVAL_STATUS = "superevalstatus";

    /**
     * Turns a partly failed validation into a confirm page and returns true once it is shown; the
     * view is cast to IListView, so the plugin must sit on a list.
     */
    @Override
    protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
                                                      int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {

        IListView listView = (IListView) formPlugin.getView();

        //字符
        String allNumLbl = ResManager.loadKDString("共选中数据：{0}", "ReviewObjectStartSuperEvalFormService_0", "tdc-oatr-business", allRowsSize);
        // Count of rows that passed, as text: with 10 selected and 3 failing this is "7".
        String fitNumLbl = String.valueOf(allRowsSize - failSize);
        String fitLbl = ResManager.loadKDString("符合条件，可操作启动盘点评估的数据：", "ReviewObjectStartSuperEvalFormService_1", "tdc-oatr-business");
        String noFitNumLbl = String.valueOf(failSize);
        String noFitLbl = ResManager.loadKDString("不符合条件，将自动为您跳过的数据：", "ReviewObjectStartSuperEvalFormService_2", "tdc-oatr-business");
        // %S upper-cases its argument, which leaves the eight-digit yyyyMMdd text from
        // BASIC_ISO_DATE unchanged.
        String excelName = String.format(ResManager.loadKDString("启动盘点评估确认数据_%S", "ReviewObjectStartSuperEvalFormService_3", "tdc-oatr-business"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));

        String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？", "ReviewObjectStartSuperEvalFormService_4", "tdc-oatr-business");


        // 表格数据
        List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
        List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

        FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl, finalLbl, excelName, exportDataList, headDataList);

        // Ties the dialog's closing back to formPlugin, so its close handler runs with this action
        // id.
        confirmPage.setCloseCallBack(new CloseCallBack(formPlugin, CLOSE_CALLBACK_ACTION));
        confirmPage.setCaption(ResManager.loadKDString("操作确认", "ReviewObjectStartSuperEvalFormService_5", "tdc-oatr-business"));
        listView.showForm(confirmPage);

        return true;
    }

    /**
     * The order of adds sets the column order: operable flag and reason first, then name, number
     * and the two statuses.
     */
    protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {
        List<HRExportHeadObject> headDataList = new ArrayList<>(16);
        // 是否可启动
        headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可启动", "ReviewObjectStartSuperEvalFormService_10", "tdc-oatr-business")));
        // 不可启动原因
        headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可启动原因", "ReviewObjectStartSuperEvalFormService_11", "tdc-oatr-business")));

        headDataList.add(new HRExportHeadObject(EXCEL_EMP_NAME, ResManager.loadKDString("员工姓名", "ReviewObjectStartSuperEvalFormService_7", "tdc-oatr-business")));
        headDataList.add(new HRExportHeadObject(EXCEL_EMP_NUM, ResManager.loadKDString("工号", "ReviewObjectStartSuperEvalFormService_6", "tdc-oatr-business")));
        headDataList.add(new HRExportHeadObject(EXCEL_REVIEW_STATUS, ResManager.loadKDString("盘点状态", "ReviewObjectStartSuperEvalFormService_8", "tdc-oatr-business")));
        headDataList.add(new HRExportHeadObject(EXCEL_SUPER_EVAL_STATUS, ResManager.loadKDString("盘点评估状态", "ReviewObjectStartSuperEvalFormService_9", "tdc-oatr-business")));
        return headDataList;
    }

    protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
        IListView listView = (IListView) formPlugin.getView();
        // Reloads every selected row, passing and failing alike, by primary key; each key must
        // parse as a long or Long.valueOf throws.
        List<Long> pkIds = listView.getSelectedRows().stream().map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        HRBaseServiceHelper reviewObjHelper = new HRBaseServiceHelper("oatr_reviewobject");
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Name and number are read through the employee reference, which may be null and is
        // checked below.
        String selectedFields = "employee.name,employee.empnumber,reviewstatus,superevalstatus";

        DynamicObject[] reviewObjs = reviewObjHelper.query(selectedFields, new QFilter[]{qFilter});

        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 将错误信息按主键合并
        Map<Long, String> errorInfoMap = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));

        String yesName = ResManager.loadKDString("是", "ReviewObjectStartSuperEvalFormService_12", "tdc-oatr-business");
        String noName = ResManager.loadKDString("否", "ReviewObjectStartSuperEvalFormService_13", "tdc-oatr-business");
        List<Map<String, Object>> exportData = new ArrayList<>(reviewObjs.length);
        for (DynamicObject reviewObj : reviewObjs) {
            //行数据
            Map<String, Object> row = new HashMap<>(16);
            // 员工
            DynamicObject employee = reviewObj.getDynamicObject("employee");
            //工号
            row.put(EXCEL_EMP_NUM, employee != null ? employee.getString("empnumber") : "");
            //姓名
            row.put(EXCEL_EMP_NAME, employee != null ? employee.getString("name") : "");
            //盘点状态
            row.put(EXCEL_REVIEW_STATUS, ObjectStatusEnum.getName(reviewObj.getString("reviewstatus")));
            //盘点评估状态
            row.put(EXCEL_SUPER_EVAL_STATUS, SuperEvalStatusEnum.getName(reviewObj.getString("superevalstatus")));

            long billId = reviewObj.getLong("id");
            // A row counts as operable only when no validation message was recorded for its id,
            // and its reason cell is then null.
            String errorMessage = errorInfoMap.get(billId);

            row.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? yesName : noName);
            row.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);

            exportData.add(row);
        }

        return exportData;
    }
}
