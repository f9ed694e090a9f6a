/*
 * Validates an online calibration finish request and routes it to one of three outcomes.
 * callValidatorBeforeDoOperation cancels the first attempt of the operation and calls
 * validateOnlineCalibrationData. That method sorts the selected employees by whether their
 * calibration result moved and whether a reason was given. If none is unchanged and none lacks a
 * reason, the same operation is invoked again with the isopcancel option set. If the session
 * requires a reason and some are missing, it opens a blocking report page. Otherwise it opens a
 * confirmation page whose close callback, handled by callOperateCloseCallback, runs
 * actualfinishcalibrate when the user confirms.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;

/**
 * 活动 - 在线校准 - 完成这次校准 - 操作校验
 */
public class OnlineCalibrationFinishFormService {

	/**
	 * Holds no state; each call creates its own query services.
	 */
	public OnlineCalibrationFinishFormService() {
	}

	/**
	 * Action id linking the confirmation page opened by showValidateConfirmView to the branch in
	 * callOperateCloseCallback.
	 */
	private static final String FINISH_CALIBRATE_ACTION = "finishCalibrateAction";
	// 导出Excel列编码
	private static final String EXCEL_IS_OPERABLE = "isoperable";
	private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

	/**
	 * 校验-操作前
	 *
	 * @param beforeDoOperationEventArgs
	 * @param operateKey
	 * @param formPlugIn
	 */
	public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs,
											   String operateKey, AbstractFormPlugin formPlugIn) {
		// Only the operation whose key matches operateKey is intercepted; other operations pass
		// through untouched.
		FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
		String opKey = operate.getOperateKey();
		if (!operateKey.equals(opKey)) {
			return;
		}
		// The isopcancel variable marks a re-invoked operation: when it is set, validation has
		// already passed and the operation continues; when it is empty, the operation is cancelled
		// and validation runs instead.
		String isOpCancel = operate.getOption().getVariableValue("isopcancel", null);
		if (HRStringUtils.isEmpty(isOpCancel)) {
			beforeDoOperationEventArgs.setCancel(true);
			// 校验数据
			validateOnlineCalibrationData(operate, formPlugIn);
		}
	}

	/**
	 * 操作后关闭回调
	 *
	 * @param closedCallBackEvent
	 * @param formPlugIn
	 */
	public void callOperateCloseCallback(ClosedCallBackEvent closedCallBackEvent, AbstractFormPlugin formPlugIn) {
		// Only closes of the finish-calibration confirmation page are handled here; other action
		// ids are ignored.
		String actionId = closedCallBackEvent.getActionId();
		if (actionId.equals(FINISH_CALIBRATE_ACTION)) {
			Object eventReturnData = closedCallBackEvent.getReturnData();
			ListView listView = (ListView) formPlugIn.getView();
			// Closing the page directly yields null return data, so the selection is cleared and
			// nothing is executed.
			if (eventReturnData == null) {
				// 直接关闭返回null，清除已选择数据
				listView.clearSelection();
				return;
			}
			Map<String, Object> returnData = (Map<String, Object>) eventReturnData;
			if (returnData.isEmpty()) {
				listView.clearSelection();
				return;
			}
			// The returned map is expected to carry a boolean under the key iscofirm; true runs
			// the actual finish operation.
			boolean isConfirm = (boolean) returnData.get("iscofirm");
			if (isConfirm) {
				OperateOption option = OperateOption.create();
				// The isopcancel flag is set on this option as well, matching the re-invoke path
				// in validateOnlineCalibrationData.
				option.setVariableValue("isopcancel", "0");
				listView.invokeOperation("actualfinishcalibrate", option);
			}
		}
	}

	/**
	 * 校验，操作是否可继续
	 *
	 */
	private void validateOnlineCalibrationData(FormOperate operate, AbstractFormPlugin formPlugIn) {
		CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
		OnlineCalibrationQueryService calibrationQueryService = new OnlineCalibrationQueryService();
		IListView listView = (IListView) formPlugIn.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		// Primary keys are parsed to Long through their string form.
		List<Long> pkIds = Arrays.stream(primaryKeyValues).map(value -> Long.valueOf(value.toString())).collect(Collectors.toList());
		Object sessionIdObj = listView.getFormShowParameter().getCustomParam("calSessionId");
		// With no selection or no session id the method returns quietly, and because the operation
		// was already cancelled nothing happens.
		if (CollectionUtils.isEmpty(pkIds) || sessionIdObj == null) {
			return;
		}
		// The session id comes from the list's custom parameter; its number and name fill the
		// first two export columns of every row.
		DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(sessionIdObj.toString()));
		String sessionNumber = HRDyObjectPropUtil.getString(calibrateSession, "number");
		String sessionName = HRDyObjectPropUtil.getName(calibrateSession);
		// 原始数据
		DynamicObject[] listedOnlineCalibrationOriginalData = calibrationQueryService.listOnlineCalibrationOriginalData(pkIds);
		// allCount is the number of selected keys, not the number of rows returned by the query,
		// so the three counters can add up to less than it.
		int allCount = pkIds.size();
		int notCalibrateCount = 0;
		int calibratedCount = 0;
		int noReasonCount = 0;
		List<Map<String, Object>> exportData = Lists.newArrayListWithExpectedSize(allCount);
		List<Map<String, Object>> noReasonExportData = Lists.newArrayListWithExpectedSize(allCount);

		String yesName = ResManager.loadKDString("是", "OnlineCalibrationFinishFormService_0", "tdc-oatr-business", allCount);
		String noName = ResManager.loadKDString("否", "OnlineCalibrationFinishFormService_1", "tdc-oatr-business", allCount);
		String passTips = ResManager.loadKDString("无", "OnlineCalibrationFinishFormService_2", "tdc-oatr-business");
		String noReasonTips = ResManager.loadKDString("人员在校准会位置发生改变，但未填写校准原因。",
				"OnlineCalibrationFinishFormService_4", "tdc-oatr-business");
		// Each row falls into exactly one bucket. If 5 rows have 2 with an empty or unchanged
		// result, 1 changed without a reason and 2 changed with a reason, the counts are
		// notCalibrate 2, noReason 1, calibrated 2.
		for (DynamicObject calibrationOriginalDatum : listedOnlineCalibrationOriginalData) {
			String empName = calibrationOriginalDatum.getString("employee.name");
			String empNum = calibrationOriginalDatum.getString("employee.empnumber");
			Map<String, Object> exportDataItem = Maps.newHashMapWithExpectedSize(6);
			exportDataItem.put("number", sessionNumber);
			exportDataItem.put("name", sessionName);
			exportDataItem.put("empName", empName);
			exportDataItem.put("empNum", empNum);
			exportDataItem.put(EXCEL_IS_OPERABLE, yesName);
			exportDataItem.put(EXCEL_CANNOT_OPERATE_REASON, passTips);
			// exportData receives a copy taken before classification, so its rows always read yes
			// and pass; only the map kept in noReasonExportData is later switched to no with the
			// missing-reason text.
			exportData.add(new HashMap<>(exportDataItem));
			String calibrateResult = calibrationOriginalDatum.getString("calibrateresult");
			String calibrateReason = calibrationOriginalDatum.getString("calibratereason");
			String calibrateBefore = calibrationOriginalDatum.getString("calibratebefore");
			// A row counts as not calibrated when its result is empty or equals its value before
			// calibration.
			if (HRStringUtils.isEmpty(calibrateResult) || HRStringUtils.equals(calibrateResult, calibrateBefore)) {
				notCalibrateCount++;
			} else if (HRStringUtils.isNotEmpty(calibrateResult) && HRStringUtils.isEmpty(calibrateReason)) {
				exportDataItem.put(EXCEL_IS_OPERABLE, noName);
				exportDataItem.put(EXCEL_CANNOT_OPERATE_REASON, noReasonTips);
				noReasonExportData.add(exportDataItem);
				noReasonCount++;
			} else {
				calibratedCount++;
			}
		}
		// When no row is unchanged and none lacks a reason, the operation is re-invoked with the
		// flag set and no page is shown.
		if (notCalibrateCount == 0 && noReasonCount == 0) {
			OperateOption option = operate.getOption();
			option.setVariableValue("isopcancel", "0");
			listView.invokeOperation(operate.getOperateKey(), option);
			return;
		}
		// 如果校准原因必填
		String calibrateReasonMustInput = calibrateSession.getString("calibratereason");
		// A session calibratereason value of 1 makes the reason mandatory; then any missing reason
		// blocks the finish and only the offending rows are reported.
		if (HRStringUtils.equals(calibrateReasonMustInput, "1") && noReasonCount != 0) {
			// 校验不通过，直接弹出不通过view，下载校验报告
			showValidateNotPassView(formPlugIn, noReasonCount, noReasonExportData);
			return;
		}
		// Otherwise, including the case where unchanged rows exist but no reason is missing, the
		// user is asked to confirm with all three counts and the full export.
		showValidateConfirmView(formPlugIn, allCount, notCalibrateCount, calibratedCount, noReasonCount, exportData);
	}


	/**
	 * 展示校验不通过view
	 *
	 */
	private void showValidateNotPassView(AbstractFormPlugin formPlugIn, int noReasonCount,
										  List<Map<String, Object>> noReasonExportData) {
		IListView listView = (IListView) formPlugIn.getView();
		FormShowParameter formShowParameter = new FormShowParameter();
		// The file name is the localized prefix with today's date in compact year-month-day form,
		// upper-cased by the %S conversion.
		String excelName = String.format(
				ResManager.loadKDString("完成校准确认数据_%S", "OnlineCalibrationFinishFormService_5",
						"tdc-oatr-business"), LocalDate.now()
						.format(DateTimeFormatter.BASIC_ISO_DATE));
		List<HRExportHeadObject> headDataList = createExcelHeadData();
		formShowParameter.setCustomParam("excelname", excelName);
		formShowParameter.setCustomParam("headdatalist", headDataList);
		formShowParameter.setCustomParam("exportdatalist", noReasonExportData);
		formShowParameter.setCustomParam("noPassNum", String.valueOf(noReasonCount));
		// The blocking page opens without a close callback, so closing it never continues the
		// operation.
		formShowParameter.setFormId("oatr_finishcalnopass");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listView.showForm(formShowParameter);
	}

	/**
	 * 展示校验确认界面view
	 *
	 */
	private void showValidateConfirmView(AbstractFormPlugin formPlugIn, int allCount, int notCalibrateCount,
										 int calibratedCount, int noReasonCount, List<Map<String, Object>> exportData) {
		IListView listView = (IListView) formPlugIn.getView();
		// 共选择人数：{0}：
		String allNumLbl = ResManager.loadKDString("共选择人数：{0}：", "OnlineCalibrationFinishFormService_6",
				"tdc-oatr-business", allCount);
		// 在宫格地图所处位置未发生改变的人数：
		String fitNumExtLbl = String.valueOf(notCalibrateCount);
		String fitExtLbl = ResManager.loadKDString("在宫格地图所处位置未发生改变的人数：",
				"OnlineCalibrationFinishFormService_7", "tdc-oatr-business");
		// 在宫格地图所处位置发生改变，已填写校准原因的人数：
		String fitNumLbl = String.valueOf(calibratedCount);
		String fitLbl = ResManager.loadKDString("在宫格地图所处位置发生改变，已填写校准原因的人数：",
				"OnlineCalibrationFinishFormService_8", "tdc-oatr-business");
		// 在宫格地图所处位置发生改变，未填写校准原因的人数：
		String noFitNumLbl = String.valueOf(noReasonCount);
		String noFitLbl = ResManager.loadKDString("在宫格地图所处位置发生改变，未填写校准原因的人数：",
				"OnlineCalibrationFinishFormService_9", "tdc-oatr-business");
		// 是否仍执行
		String finalLbl = ResManager.loadKDString("该操作不可撤销，请确认是否继续？",
				"OnlineCalibrationFinishFormService_10", "tdc-oatr-business");
		// Excel名称 = 完成校准确认数据
		String excelName = String.format(
				ResManager.loadKDString("完成校准确认数据_%S", "OnlineCalibrationFinishFormService_5",
						"tdc-oatr-business"), LocalDate.now()
						.format(DateTimeFormatter.BASIC_ISO_DATE));

		List<HRExportHeadObject> headDataList = createExcelHeadData();
		// The confirmation page receives labels, counts, export data and headers as custom
		// parameters under the keys it reads.
		FormShowParameter confirmPage = new FormShowParameter();
		confirmPage.getOpenStyle().setShowType(ShowType.Modal);
		confirmPage.setCustomParam("lbl_allnum", allNumLbl);
		confirmPage.setCustomParam("lbl_fitnumext", fitNumExtLbl);
		confirmPage.setCustomParam("lbl_fitext", fitExtLbl);
		confirmPage.setCustomParam("lbl_fitnum", fitNumLbl);
		confirmPage.setCustomParam("lbl_fit", fitLbl);
		confirmPage.setCustomParam("lbl_nofitnum", noFitNumLbl);
		confirmPage.setCustomParam("lbl_nofit", noFitLbl);
		confirmPage.setCustomParam("lbl_final", finalLbl);

		confirmPage.setCustomParam("excelname", excelName);
		confirmPage.setCustomParam("exportdatalist", exportData);
		confirmPage.setCustomParam("headdatalist", headDataList);
		// 新增关闭回调
		CloseCallBack closeCallBack = new CloseCallBack(formPlugIn, FINISH_CALIBRATE_ACTION);
		confirmPage.setCloseCallBack(closeCallBack);

		// 人数为0时，对应显示标识置为0，不显示
		if (notCalibrateCount == 0) {
			// Each isShow flag is 0 when its count is zero so the page can hide that line, and 1
			// otherwise.
			confirmPage.setCustomParam("isShowExt", "0");
		} else {
			confirmPage.setCustomParam("isShowExt", "1");
		}
		if (calibratedCount == 0) {
			confirmPage.setCustomParam("isShowFit", "0");
		} else {
			confirmPage.setCustomParam("isShowFit", "1");
		}
		if (noReasonCount == 0) {
			confirmPage.setCustomParam("isShowNotFit", "0");
		} else {
			confirmPage.setCustomParam("isShowNotFit", "1");
		}

		confirmPage.setFormId("oatr_finishvaliconfirm");
		listView.showForm(confirmPage);
	}


	/**
	 * 组装导出数据的表头信息
	 */
	private List<HRExportHeadObject> createExcelHeadData() {

		// The header keys must match the keys put into each export row map in
		// validateOnlineCalibrationData.
		List<HRExportHeadObject> headDatalist = new ArrayList<>(16);

		// 校准会编号
		headDatalist.add(new HRExportHeadObject("number",
				ResManager.loadKDString("校准会编号", "OnlineCalibrationFinishFormService_12", "tdc-oatr-business")));
		// 校准会名称
		headDatalist.add(new HRExportHeadObject("name",
				ResManager.loadKDString("校准会名称", "OnlineCalibrationFinishFormService_13", "tdc-oatr-business")));
		headDatalist.add(new HRExportHeadObject("empName",
				ResManager.loadKDString("姓名", "OnlineCalibrationFinishFormService_14", "tdc-oatr-business")));
		headDatalist.add(new HRExportHeadObject("empNum",
				ResManager.loadKDString("工号", "OnlineCalibrationFinishFormService_15", "tdc-oatr-business")));
		// Only these last two columns differ between passing and blocked rows.
		headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE,
				ResManager.loadKDString("是否可完成校准", "OnlineCalibrationFinishFormService_16", "tdc-oatr-business")));
		headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON,
				ResManager.loadKDString("不可完成原因", "OnlineCalibrationFinishFormService_17", "tdc-oatr-business")));

		return headDatalist;
	}
}
