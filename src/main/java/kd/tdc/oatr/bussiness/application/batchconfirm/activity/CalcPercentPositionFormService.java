/*
 * Runs when a calculate-percentage-placement batch operation fails validation for some or all
 * selected rows, reporting the outcome to the user. If every row fails, only the inherited
 * validation error message is shown. If only some fail, a confirmation page is built with the
 * selected, passing and failing counts plus an exportable Excel sheet. createExcelHeadData
 * supplies that sheet's columns, and createExcelExportData fills one row per selected review
 * object using the same column keys. The confirmation page's close callback is tagged with
 * CLOSE_CALLBACK_ACTION, so the list plugin's close handler must match that action id.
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
import kd.tdc.tdcs.bussiness.application.formservice.batchconfirm.BatchConfirmBaseFormService;
import kd.tdc.tdcs.bussiness.infrastructure.utils.ConfirmPageUtil;

/**
 * 活动 - 批量确认 - 计算百分比落位
 */
public class CalcPercentPositionFormService extends BatchConfirmBaseFormService {

	/**
	 * Operation key that this service handles; CLOSE_CALLBACK_ACTION is the action id handed back
	 * when the confirmation page closes.
	 */
	public static final String OP_KEY = "calcpercentposition";      // 操作编码
	public static final String CLOSE_CALLBACK_ACTION = "calcpercentpositionAction";

	// 导出Excel列编码
	private static final String EXCEL_IS_OPERABLE = "isoperable";
	/**
	 * The column keys here are shared by the header list and the row maps, so a header and its
	 * cell values line up only if both use the same constant.
	 */
	private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";
	private static final String EXCEL_EMP_NUM = "empnum";
	private static final String EXCEL_EMP_NAME = "empname";
	private static final String EXCEL_REVIEW_STATUS = "reviewstatus";


	/**
	 * Used when every selected row failed validation: only the error message is shown and no
	 * confirmation page is opened; returns true.
	 */
	@Override
	protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate, AbstractFormPlugin formPlugin) {
		showValidateErrorMessage(operationResult, operate);
		return true;
	}

	/**
	 * Used when only some rows failed: opens the confirmation page built from the operation
	 * result, the total row count and the failure count; returns true.
	 */
	@Override
	protected boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate, int allRowsSize, int failSize, AbstractFormPlugin formPlugin) {
		showAllBlockConfirmPage(operationResult, operate, formPlugin, allRowsSize, failSize);
		return true;
	}

	/**
	 * 校验不通过时，展示三块校验结果的提示确认页
	 */
	private void showAllBlockConfirmPage(OperationResult operationResult, FormOperate operate,
										 AbstractFormPlugin formPlugin, int allRowsSize, int failSize) {

		// The plugin's view is cast to a list view because the selection and showForm calls below
		// need list behaviour.
		final IListView listView = (IListView) formPlugin.getView();

		// 共选中数据
		String allNumLbl = ResManager.loadKDString("共选中数据：{0}",
				"CalcPercentPositionFormService_3", "tdc-oatr-business", allRowsSize);
		// 符合条件的数据
		String fitNumLbl = String.valueOf(allRowsSize - failSize);
		// The passing count is total minus failures: with 10 rows selected and 3 failing, the page
		// shows 7 and 3.
		String fitLbl = ResManager.loadKDString("符合条件的数据：",
				"CalcPercentPositionFormService_4", "tdc-oatr-business");
		// 不符合条件的数据
		String noFitNumLbl = String.valueOf(failSize);
		String noFitLbl = ResManager.loadKDString("不符合条件的数据：",
				"CalcPercentPositionFormService_5", "tdc-oatr-business");
		// Excel名称 = 计算百分比落位确认数据
		String excelName = String.format(ResManager.loadKDString("计算百分比落位确认数据_%S",
				"CalcPercentPositionFormService_6", "tdc-oatr-business"),
				LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		// 最终提示
		String finalLbl = ResManager.loadKDString("存在不符合条件的数据，请修改后重试。",
				"CalcPercentPositionFormService_7", "tdc-oatr-business");
		// Excel列数据
		final List<HRExportHeadObject> headDataList = createExcelHeadData(operate);
		// Export rows are rebuilt from the list's current selection and the operation's error
		// infos, so they match the counts only while the selection is unchanged.
		final List<Map<String, Object>> exportDataList = createExcelExportData(operationResult, operate, formPlugin);

		// The labels, Excel file name and data are handed to a shared helper that builds the batch
		// confirmation page.
		final FormShowParameter confirmPage = ConfirmPageUtil.getBatchConfirmPage(allNumLbl, fitNumLbl, fitLbl, noFitNumLbl, noFitLbl,
				finalLbl, excelName, exportDataList, headDataList);

		// 弹窗页设置关闭回调
		CloseCallBack closeCallBack = new CloseCallBack(formPlugin, CLOSE_CALLBACK_ACTION);
		// Without this callback the list plugin would not be told when the confirmation page
		// closes.
		confirmPage.setCloseCallBack(closeCallBack);
		confirmPage.setCaption(ResManager.loadKDString("操作确认",
				"CalcPercentPositionFormService_8", "tdc-oatr-business"));
		listView.showForm(confirmPage);
	}

	/**
	 * 组装导出数据的表头信息
	 */
	protected List<HRExportHeadObject> createExcelHeadData(FormOperate operate) {

		List<HRExportHeadObject> headDataList = new ArrayList<>(16);

		// 是否可操作
		headDataList.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
				ResManager.loadKDString("是否可操作",
						"CalcPercentPositionFormService_9", "tdc-oatr-business")));
		// 不可操作原因
		headDataList.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
				ResManager.loadKDString("不可操作原因",
						"CalcPercentPositionFormService_10", "tdc-oatr-business")));
		// 员工姓名
		headDataList.add(new HRExportHeadObject(EXCEL_EMP_NAME,
				ResManager.loadKDString("员工姓名",
						"CalcPercentPositionFormService_11", "tdc-oatr-business")));
		// 工号
		headDataList.add(new HRExportHeadObject(EXCEL_EMP_NUM,
				ResManager.loadKDString("工号",
						"CalcPercentPositionFormService_12", "tdc-oatr-business")));
		// 盘点状态
		headDataList.add(new HRExportHeadObject(EXCEL_REVIEW_STATUS,
				ResManager.loadKDString("盘点状态",
						"CalcPercentPositionFormService_13", "tdc-oatr-business")));

		return headDataList;
	}

	/**
	 * 组装导出数据
	 */
	protected List<Map<String, Object>> createExcelExportData(OperationResult operationResult, FormOperate operate,
												   AbstractFormPlugin formPlugin) {

		// Primary keys are read from the list selection and parsed as Long, so every selected key
		// must have a numeric string form.
		IListView listView = (IListView) formPlugin.getView();
		List<Long> pkIds = listView.getSelectedRows().stream()
				.map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue().toString())).collect(Collectors.toList());

		// All selected review objects are loaded in one query filtered by id; only the employee
		// name, employee number and review status are requested.
		HRBaseServiceHelper reviewObjHelper = new HRBaseServiceHelper("oatr_reviewobject");
		QFilter qFilter = new QFilter("id", "in", pkIds);
		DynamicObject[] reviewObjs = reviewObjHelper.query("employee.name,employee.empnumber,reviewstatus",
				new QFilter[]{qFilter});

		// 校验结果转Map，便于使用
		List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
		// Error infos are keyed by primary key; when one row has several messages the merge joins
		// them with the system line separator, so messages A and B for the same key become A, a
		// line break, then B.
		Map<Long, String> errorInfoMap =
				allErrorOrValidateInfo.stream()
						.collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()), IOperateInfo::getMessage,
								(v1, v2) -> v1 + System.lineSeparator() + v2));

		String yesName = ResManager.loadKDString("是", "CalcPercentPositionFormService_14", "tdc-oatr-business");
		String noName = ResManager.loadKDString("否", "CalcPercentPositionFormService_15", "tdc-oatr-business");

		// One export row per queried review object, in query order rather than selection order.
		List<Map<String, Object>> exportData = new ArrayList<>(reviewObjs.length);
		for (DynamicObject reviewObj : reviewObjs) {
			Map<String, Object> row = new HashMap<>(16);
			// 员工姓名
			DynamicObject employee = reviewObj.getDynamicObject("employee");
			// A review object without an employee gets empty name and number cells instead of
			// failing.
			row.put(EXCEL_EMP_NAME, employee != null ? employee.getString("name") : "");
			// 工号
			row.put(EXCEL_EMP_NUM, employee != null ? employee.getString("empnumber") : "");
			// 盘点状态
			row.put(EXCEL_REVIEW_STATUS, ObjectStatusEnum.getName(reviewObj.getString("reviewstatus")));
			// 是否可操作、不可操作原因
			long billId = reviewObj.getLong("id");
			// A row with no entry in the error map passes: it is marked yes and its reason cell
			// holds null.
			String errorMessage = errorInfoMap.get(billId);
			row.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? yesName : noName);
			row.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);

			exportData.add(row);
		}

		return exportData;
	}
}
