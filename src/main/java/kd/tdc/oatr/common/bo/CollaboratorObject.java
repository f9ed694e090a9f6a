/*
 * Immutable pairing of one collaborator with one review object, each known by both an id and a
 * number. All four values are fixed in the constructor and only read back through getters.
 */
package kd.tdc.oatr.common.bo;

/**
 * 协作人与盘点对象的对应关系
 */
public class CollaboratorObject {

    // 协作人用户id
    private final Long collaboratorId;

    private final String collaboratorNumber;

    private final Long reviewObjectId;

    // 盘点对象编码（员工工号）
    private final String reviewObjectNumber;

    /**
     * No argument is checked, so null ids or numbers are stored as given.
     */
    public CollaboratorObject(Long collaboratorId, String collaboratorNumber, Long reviewObjectId,
        String reviewObjectNumber) {
        this.collaboratorId = collaboratorId;
        this.collaboratorNumber = collaboratorNumber;
        this.reviewObjectId = reviewObjectId;
        this.reviewObjectNumber = reviewObjectNumber;
    }

    public Long getCollaboratorId() {
        return collaboratorId;
    }

    public String getCollaboratorNumber() {
        return collaboratorNumber;
    }

    public Long getReviewObjectId() {
        return reviewObjectId;
    }

    public String getReviewObjectNumber() {
        return reviewObjectNumber;
    }
}
