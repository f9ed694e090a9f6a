/*
 * Pairs each activity status code with a display text and a resource key, and can look up an entry
 * by its code.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 盘点活动状态显示，编码同 ActivityStatusEnum
 */
public enum ActivityStatusStyleEnum {
    WAIT_START("A", "未开始", "ActivityStatusStyleEnum_0"),
    GOING("B", "进行中", "ActivityStatusStyleEnum_1"),
    END("C", "已结束", "ActivityStatusStyleEnum_2"),
    STOP("D", "已终止", "ActivityStatusStyleEnum_3");

    private final String code;

    private final String text;

    private final String resId;

    ActivityStatusStyleEnum(String code, String text, String resId) {
        this.code = code;
        this.text = text;
        this.resId = resId;
    }

    public String getName() {
        // Resolves the localized name through ResManager from the tdc-oatr-common resources, keyed
        // by resId.
        return ResManager.loadKDString(text, resId, "tdc-oatr-common");
    }

    /**
     * Calls equals on each constant's code, so a null or unknown code returns null instead of
     * throwing.
     */
    public static ActivityStatusStyleEnum getEnumByCode(String code) {
        for (ActivityStatusStyleEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
