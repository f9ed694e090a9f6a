/*
 * Mutable bean for recommending a person to one talent pool, holding the pool id, a reason and the
 * id of the recommending user. All fields are stored as given and start as null.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 推荐至人才库信息
 */
public class TalentPoolInfo {

    // 人才库id
    private Long id;

    private String reason;

    private Long recommendUserId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getRecommendUserId() {
        return recommendUserId;
    }

    public void setRecommendUserId(Long recommendUserId) {
        this.recommendUserId = recommendUserId;
    }
}
