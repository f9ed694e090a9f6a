/*
 * Maps the four activity states to the one-letter codes A to D, which getCode returns.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点活动状态 oatr_reviewactivity.activitystatus
 */
public enum ActivityStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
