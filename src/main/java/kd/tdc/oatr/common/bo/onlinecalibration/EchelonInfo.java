/*
 * Mutable bean for one recommendation of a person into a succession echelon. It holds the record
 * to reuse, the target, the readiness, the recommender, the source and a reason. All ids are boxed
 * Longs, so any of them may be null until set.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 推荐至继任梯队信息
 */
public class EchelonInfo {

    // 已有梯队记录id，大于 0 时沿用
    private Long midId;

    private Long targetId;

    private Long readyId;

    private Long referrerId;

    private Long sourceId;

    /**
     * Free-text reason; no length limit is enforced here.
     */
    private String reason;

    public Long getMidId() {
        return midId;
    }

    public void setMidId(Long midId) {
        this.midId = midId;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public Long getReadyId() {
        return readyId;
    }

    public void setReadyId(Long readyId) {
        this.readyId = readyId;
    }

    public Long getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(Long referrerId) {
        this.referrerId = referrerId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
