/*
 * Reacts to change-effect events by marking review objects of the affected employee. Business keys
 * are parsed into ids, the matching change records are loaded, and only their param entries for
 * "hrpi_empposorgrel" are kept. Each record is sent to quit or transfer handling by its change
 * event id. Both handlers rebuild the after-change employee-position objects from stored JSON,
 * collect employee ids and pass the first one, with a localized text and a key, to
 * ReviewObjectService.
 */
package kd.tdc.oatr.bussiness.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.hpfs.chgrecord.serialization.CustomDynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hpfs.utils.ChgUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;

/**
 * 变动生效消息（调岗或离职）触发事件，根据人员设置盘点对象的异常信息
 */
public class RecordEffectEventServicePlugin implements IEventServicePlugin {

    private static final Log LOG = LogFactory.getLog(RecordEffectEventServicePlugin.class);

    private static final HRBaseServiceHelper CHG_RECORD_REPOSITORY = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * Key passed with the "transfer" text so the review object records which kind of change
     * occurred.
     */
    private static final String TRANSFER = "transfer";

    private static final String QUIT = "quit";

    /**
     * Property path from the change record through its category to the change event id.
     */
    private static final String CHGCATEGORY_EVENT_ID = "chgcategory.chgevent.id";

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;
        LOG.info("eventId:{},eventNumber:{},source:{}", entityEvent.getEventId(), entityEvent.getEventNumber(), entityEvent.getSource());

        // Blank or non-numeric keys are dropped here, so only parsed ids reach the query.
        List<Long> businessKeys = strListToLongList(entityEvent.getBusinesskeys());
        LOG.info("businessKeys:{}", businessKeys);

        DynamicObject[] chgRecords = CHG_RECORD_REPOSITORY.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", businessKeys)});
        // Returns null when no record matches; no review object is touched.
        if (chgRecords.length == 0) {
            LOG.warn("chgRecords is empty");
            return null;
        }

        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // Read once and reused for every record and entry.
        String privacyPropJson = ChgUtils.getPrivacyPropJson();
        for (DynamicObject chgRecord : chgRecords) {
            // 根据条件过滤变动记录中的人员任职记录变动明细
            List<DynamicObject> paramEntryItems = getEmpPosorgrelParamEntryItems(chgRecord.getDynamicObjectCollection("paramentry"));
            // Null only when "paramentry" is missing or empty; an empty filtered list still goes
            // on, and the handlers then find no employee and change nothing.
            if (paramEntryItems == null) {
                LOG.info("paramEntryItems is empty");
                continue;
            }

            // 判断离职
            if (1070L  == chgRecord.getLong(CHGCATEGORY_EVENT_ID)) {
                handleQuit(privacyPropJson, chgRecord, paramEntryItems, reviewObjectService);
            }

            // 判断调岗
            if (1020L  == chgRecord.getLong(CHGCATEGORY_EVENT_ID)) {
                handleTransfer(privacyPropJson, chgRecord, paramEntryItems, reviewObjectService);
            }
        }

        // After processing, the result comes from the interface's default handleEvent.
        return IEventServicePlugin.super.handleEvent(evt);

    }

    private void handleTransfer(String privacyPropJson, DynamicObject chgRecord, List<DynamicObject> paramEntryItems, ReviewObjectService reviewObjectService) {
        List<Long> employeeIds = new ArrayList<>(16);
        for (DynamicObject paramEntryItem : paramEntryItems) {
            // Rebuilds the after-change position object from the entry's JSON without loading
            // referenced objects; entries that yield null are skipped.
            DynamicObject empPos = CustomDynamicObjectJsonSerializer.parseDynamicObjectJsonWithoutLoadReference(
                    chgRecord,
                    paramEntryItem.getString("paramdataafter_tag"),
                    "hrpi_empposorgrel",
                    privacyPropJson
            );
            if (empPos != null) {
                employeeIds.add(empPos.getLong("employee_id"));
            }
        }

        if (HRCollUtil.isNotEmpty(employeeIds)) {
            // 获取“已调动”状态key为“transfer”多语言文本
            LocaleString abnormalInfo = ResManager.getLocaleString("已调动", "RecordEffectEventServicePlugin_0", "tdc-oatr-business");
            // Only the first collected id is used, e.g. entries for employees 11 and 12 mark only
            // employee 11.
            reviewObjectService.setReviewObjectAbnormalInfo(employeeIds.get(0), abnormalInfo, TRANSFER);
        }
    }

    private void handleQuit(String privacyPropJson, DynamicObject chgRecord, List<DynamicObject> paramEntryItems, ReviewObjectService reviewObjectService) {
        List<Long> employeeIds = new ArrayList<>(16);
        for (DynamicObject paramEntryItem : paramEntryItems) {
            DynamicObject empPos = CustomDynamicObjectJsonSerializer.parseDynamicObjectJsonWithoutLoadReference(
                    chgRecord,
                    paramEntryItem.getString("paramdataafter_tag"),
                    "hrpi_empposorgrel",
                    privacyPropJson
            );
            if (empPos != null) {
                employeeIds.add(empPos.getLong("employee_id"));
            }
        }

        if (HRCollUtil.isNotEmpty(employeeIds)) {
            // 获取“已离职”状态key为“quit”多语言文本
            LocaleString abnormalInfo = ResManager.getLocaleString("已离职", "RecordEffectEventServicePlugin_1", "tdc-oatr-business");
            // Same as transfer but with the "quit" key and text; again only the first employee id
            // is used.
            reviewObjectService.setReviewObjectAbnormalInfo(employeeIds.get(0), abnormalInfo, QUIT);
        }
    }

    /**
     * Example: ["12", " 34 ", "", "x", null] gives [12, 34]; "x" is logged and dropped, and null
     * input gives an empty list.
     */
    private List<Long> strListToLongList(List<String> strList) {
        if (strList == null || strList.isEmpty()) {
            return new ArrayList<>();
        }

        return strList.stream()
                .filter(str -> str != null && !str.trim().isEmpty()) // 过滤空字符串
                .map(str -> {
                    try {
                        return Long.valueOf(str.trim()); // 去除前后空格再转换
                    } catch (NumberFormatException e) {
                        LOG.error(e);
                        return null; // 标记无效数字
                    }
                })
                .filter(Objects::nonNull) // 过滤掉转换失败的项
                .collect(Collectors.toList());
    }

    /**
     * Returns null for a missing or empty collection, else the entries whose changed entity number
     * is "hrpi_empposorgrel", which may be an empty list.
     */
    private List<DynamicObject> getEmpPosorgrelParamEntryItems(DynamicObjectCollection paramEntry) {
        if (paramEntry == null || paramEntry.isEmpty()) {
            return null;
        }

        return paramEntry.stream()
                .filter(
                        paramEntryItem -> HRStringUtils.equals("hrpi_empposorgrel", paramEntryItem.getString("paramchgentity.number"))
                )
                .collect(Collectors.toList());
    }
}
