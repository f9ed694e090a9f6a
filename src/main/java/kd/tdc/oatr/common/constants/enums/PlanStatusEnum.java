/*
 * Gives each review plan state a code from A to D, a display text and a resource key. The only
 * accessor is getName, so a code can be turned into text, but no getter here exposes a constant's
 * code.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 盘点计划状态 oatr_reviewplans.planstatus
 */
public enum PlanStatusEnum {
    WAIT_START("A", "未开始", "PlanStatusEnum_0"),
    GOING("B", "进行中", "PlanStatusEnum_1"),
    END("C", "已完成", "PlanStatusEnum_2"),
    STOP("D", "已终止", "PlanStatusEnum_3");

    private final String code;

    private final String text;

    private final String resId;

    PlanStatusEnum(String code, String text, String resId) {
        this.code = code;
        this.text = text;
        this.resId = resId;
    }

    /**
     * 按编码取显示名称，未知编码返回空串
     */
    public static String getName(String code) {
        for (PlanStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return ResManager.loadKDString(value.text, value.resId, "tdc-oatr-common");
            }
        }
        return "";
    }
}
