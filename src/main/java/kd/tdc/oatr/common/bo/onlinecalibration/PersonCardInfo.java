/*
 * Mutable card for one person in online calibration. It holds the person's number and name, the
 * optional path to a new cell, a calibrated flag and the reason, plus lists of talent-pool and
 * echelon recommendations. Setters store values as given: the 255 limit on the reason is not
 * enforced here, and the lists are kept by reference.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * 在线校准人员卡片
 */
public class PersonCardInfo {

    private String personNumber;

    private String personName;

    // 可为空：为空时保留已存的校准结果和原因
    private CalibratePath calibratePath;

    /**
     * Primitive flag, so it defaults to false and cannot be null.
     */
    private boolean calibrated;

    // 校准原因，最长 255
    private String reason;

    /**
     * Null until set. The getter returns the stored list itself, so changes made to it alter the
     * card.
     */
    private List<TalentPoolInfo> talentPools;

    private List<EchelonInfo> echelonInfos;

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public CalibratePath getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePath calibratePath) {
        this.calibratePath = calibratePath;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }

    public List<EchelonInfo> getEchelonInfos() {
        return echelonInfos;
    }

    public void setEchelonInfos(List<EchelonInfo> echelonInfos) {
        this.echelonInfos = echelonInfos;
    }
}
