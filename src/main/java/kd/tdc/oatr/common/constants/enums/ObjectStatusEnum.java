/*
 * Gives each review object state a one-letter code from A to F, a display text and a resource key.
 * getCode exposes the code, and getName turns a code into localized text.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 盘点对象状态 oatr_reviewobject.reviewstatus
 */
public enum ObjectStatusEnum {
    UN_IN("A", "未加入", "ObjectStatusEnum_0"),
    WAIT_START("B", "未开始", "ObjectStatusEnum_1"),
    GOING_UNCHECK("C", "进行中（未校准）", "ObjectStatusEnum_2"),
    GOING_CHECK("D", "进行中（已校准）", "ObjectStatusEnum_3"),
    END("E", "已结束", "ObjectStatusEnum_4"),
    STOP_REVIEW("F", "已终止", "ObjectStatusEnum_5");

    private final String code;

    private final String text;

    private final String resId;

    ObjectStatusEnum(String code, String text, String resId) {
        this.code = code;
        this.text = text;
        this.resId = resId;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按编码取显示名称，未知编码返回空串
     */
    public static String getName(String code) {
        // Scans all six entries; a null code simply matches none of them. For example,
        // getName("C") loads the GOING_UNCHECK text.
        for (ObjectStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.text, value.resId, "tdc-oatr-common");
            }
        }
        return "";
    }
}
