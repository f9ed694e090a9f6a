/*
 * Builds the header list and row maps for the review plan batch confirmation spreadsheet.
 * createExcelHeadData returns six fixed columns plus two status columns, whose captions depend on
 * the operation key. createExcelExportData fills one map per plan, and the keys in each map must
 * equal the header keys so every cell lines up with its column. The status columns come from
 * grouping the operation's error and validation messages by bill id, so any plan without a message
 * counts as operable.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * @Description ：盘点计划excel导出服务
 */
public class ReviewPlanOpExcelExportService {
    /**
     * This key is shared by the header and every row map. Renaming it in only one place would
     * disconnect the column from its data.
     */
    private static final String EXCEL_IS_OPERABLE = "isoperable";
    private static final String EXCEL_CANNOT_OPERATE_REASON = "cannotoperatereason";

    /**
     * opKey must be non-null, since equals is called on it directly.
     */
    public List<HRExportHeadObject> createExcelHeadData(String opKey, String formId) {
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);
        headDatalist.add(new HRExportHeadObject("number", ResManager.loadKDString("编码", "ReviewPlanOpExcelExportService_0", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("name", ResManager.loadKDString("名称", "ReviewPlanOpExcelExportService_1", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("activitynum", ResManager.loadKDString("活动数量", "ReviewPlanOpExcelExportService_2", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("planstatus", ResManager.loadKDString("计划状态", "ReviewPlanOpExcelExportService_3", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("reviewyear", ResManager.loadKDString("计划年度", "ReviewPlanOpExcelExportService_4", "tdc-oatr-business")));
        headDatalist.add(new HRExportHeadObject("date", ResManager.loadKDString("起止日期", "ReviewPlanOpExcelExportService_5", "tdc-oatr-business")));
        // Only "start", "end" and "stop" add status columns. Any other key yields the six base
        // columns, while the row maps still carry both status keys.
        if (opKey.equals("start")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可启动", "ReviewPlanOpExcelExportService_6", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可启动原因", "ReviewPlanOpExcelExportService_7", "tdc-oatr-business")));
        }
        if (opKey.equals("end")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可完成", "ReviewPlanOpExcelExportService_8", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可完成原因", "ReviewPlanOpExcelExportService_9", "tdc-oatr-business")));
        }

        if (opKey.equals("stop")) {
            headDatalist.add(new HRExportHeadObject(EXCEL_IS_OPERABLE, ResManager.loadKDString("是否可终止", "ReviewPlanOpExcelExportService_10", "tdc-oatr-business")));
            headDatalist.add(new HRExportHeadObject(EXCEL_CANNOT_OPERATE_REASON, ResManager.loadKDString("不可终止原因", "ReviewPlanOpExcelExportService_11", "tdc-oatr-business")));
        }
        return headDatalist;
    }

    public List<Map<String, Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] reviewPlans) {
        // Collects every error or validation entry of the operation, and each entry names its bill
        // through getPkValue. When several messages share a bill id, the merge function joins them
        // with the platform line separator. For example, messages A and B for id 5 become A,
        // newline, B, instead of toMap throwing IllegalStateException on the duplicate key.
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 按照单据id汇总错误信息
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(p -> Long.valueOf(p.getPkValue().toString()), IOperateInfo::getMessage, (v1, v2) -> v1 + System.lineSeparator() + v2));
        List<Map<String, Object>> exportData = new ArrayList<>(10);
        // Produces one row per plan in array order, and an empty array gives an empty list.
        for (DynamicObject reviewPlan : reviewPlans) {
            Map<String, Object> excelRowData = new HashMap<>(16);
            excelRowData.put("number", reviewPlan.getString("number"));
            excelRowData.put("name", reviewPlan.getString("name"));
            excelRowData.put("activitynum", reviewPlan.getString("activitynum"));
            // Stores the display name from PlanStatusEnum.getName rather than the raw planstatus
            // value.
            excelRowData.put("planstatus", PlanStatusEnum.getName(reviewPlan.getString("planstatus")));
            // An empty reviewyear yields an empty string, and otherwise only the year part of that
            // date is written.
            excelRowData.put("reviewyear", HRStringUtils.isEmpty(reviewPlan.getString("reviewyear")) ? "" : HRDateTimeUtils.format(reviewPlan.getDate("reviewyear"), "yyyy"));
            // Written as "start~end" in yyyy-MM-dd. Emptiness is checked on startdate alone, so
            // enddate is formatted whenever a start date exists.
            excelRowData.put("date", HRStringUtils.isEmpty(reviewPlan.getString("startdate")) ? "" : HRDateTimeUtils.format(reviewPlan.getDate("startdate"), "yyyy-MM-dd") + "~" + HRDateTimeUtils.format(reviewPlan.getDate("enddate"), "yyyy-MM-dd"));
            // Each plan's id is the key looked up in the message map built above.
            long billId = reviewPlan.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // An absent or empty message marks the row 是 (yes), and any message marks it 否 (no).
            excelRowData.put(EXCEL_IS_OPERABLE, HRStringUtils.isEmpty(errorMessage) ? ResManager.loadKDString("是", "ReviewPlanOpExcelExportService_12", "tdc-oatr-business") : ResManager.loadKDString("否", "ReviewPlanOpExcelExportService_13", "tdc-oatr-business"));
            // Operable rows store null here, and blocked rows store the joined messages.
            excelRowData.put(EXCEL_CANNOT_OPERATE_REASON, errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
