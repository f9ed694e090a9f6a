/*
 * Ranks five types of reference field by an order number from 1 to 5, which getOrder returns.
 */
package kd.tdc.oatr.common.enums;

/**
 * 需回填历史版本id的引用字段类型；order 小的先处理（机构架构依赖机构，须在机构之前）
 */
public enum VidPropType {
    ADMIN_ORG_STRUCT(1),
    ADMIN_ORG(2),
    POSITION(3),
    NEW_HISTORY_MODEL(4),
    JOB(5);

    private final int order;

    VidPropType(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
