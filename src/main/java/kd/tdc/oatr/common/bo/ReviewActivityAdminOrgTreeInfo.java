/*
 * Mutable bean for one node of a review activity's organization tree. It holds the activity, the
 * organization by two ids, the organization's name, a status code, the structure record and its
 * long number, and the review objects under the node. Every field has a plain getter and setter
 * with no checks.
 */
package kd.tdc.oatr.common.bo;

/**
 * 盘点活动行政组织树节点（oatr_revactadmorgtree 一行）
 */
public class ReviewActivityAdminOrgTreeInfo {

    /**
     * Id of the review activity this node belongs to; it is boxed, so it stays null until set.
     */
    private Long reviewActivityFid;

    /**
     * Organization id kept beside the version id adminorgFid; the two are set independently of
     * each other.
     */
    private Long adminorgBoId;

    // 组织版本id
    private Long adminorgFid;

    private String adminorName;

    private String activitystatus;

    private Long adminstructFid;

    private String adminstructLongNumber;

    // 本组织下是否直接有盘点对象
    private boolean haveReviewObjec;

    /**
     * Count of review objects. As a primitive int it starts at 0 and cannot be null, unlike the
     * Long fields, and nothing here keeps it consistent with haveReviewObjec.
     */
    private int reviewObjectSum;

    public Long getReviewActivityFid() {
        return reviewActivityFid;
    }

    public void setReviewActivityFid(Long reviewActivityFid) {
        this.reviewActivityFid = reviewActivityFid;
    }

    public Long getAdminorgBoId() {
        return adminorgBoId;
    }

    public void setAdminorgBoId(Long adminorgBoId) {
        this.adminorgBoId = adminorgBoId;
    }

    public Long getAdminorgFid() {
        return adminorgFid;
    }

    public void setAdminorgFid(Long adminorgFid) {
        this.adminorgFid = adminorgFid;
    }

    public String getAdminorName() {
        return adminorName;
    }

    public void setAdminorName(String adminorName) {
        this.adminorName = adminorName;
    }

    public String getActivitystatus() {
        return activitystatus;
    }

    public void setActivitystatus(String activitystatus) {
        this.activitystatus = activitystatus;
    }

    public Long getAdminstructFid() {
        return adminstructFid;
    }

    public void setAdminstructFid(Long adminstructFid) {
        this.adminstructFid = adminstructFid;
    }

    public String getAdminstructLongNumber() {
        return adminstructLongNumber;
    }

    public void setAdminstructLongNumber(String adminstructLongNumber) {
        this.adminstructLongNumber = adminstructLongNumber;
    }

    public boolean isHaveReviewObjec() {
        return haveReviewObjec;
    }

    public void setHaveReviewObjec(boolean haveReviewObjec) {
        this.haveReviewObjec = haveReviewObjec;
    }

    public int getReviewObjectSum() {
        return reviewObjectSum;
    }

    public void setReviewObjectSum(int reviewObjectSum) {
        this.reviewObjectSum = reviewObjectSum;
    }
}
