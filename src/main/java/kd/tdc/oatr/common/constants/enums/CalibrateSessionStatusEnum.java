/*
 * Maps the three calibration session states to the codes A, B and C, which getCode returns.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 校准会状态 oatr_calibratesession.calibratestatus
 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C");

    private final String code;

    CalibrateSessionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
