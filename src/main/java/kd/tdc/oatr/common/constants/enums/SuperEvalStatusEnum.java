/*
 * Gives each superior-evaluation state a code from A to C, a display text and a resource key.
 * getCode returns the code, and getName returns the localized text for a code.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 上级评价状态 oatr_reviewobject.superevalstatus
 */
public enum SuperEvalStatusEnum {
    WAIT_START("A", "未开始", "SuperEvalStatusEnum_0"),
    GOING("B", "进行中", "SuperEvalStatusEnum_1"),
    END("C", "已完成", "SuperEvalStatusEnum_2");

    private final String code;

    private final String text;

    private final String resId;

    SuperEvalStatusEnum(String code, String text, String resId) {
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
        // For example, getName("B") matches GOING and loads the SuperEvalStatusEnum_1 text; a null
        // code matches nothing.
        for (SuperEvalStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.text, value.resId, "tdc-oatr-common");
            }
        }
        return "";
    }
}
