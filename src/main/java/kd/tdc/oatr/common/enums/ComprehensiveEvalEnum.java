/*
 * Maps the four evaluation options to the codes "1" to "4". A stored value that holds several
 * codes separated by commas matches getValue only after it is split.
 */
package kd.tdc.oatr.common.enums;

/**
 * 综合评价选项 oatr_reviewactivity.comprehensiveeval（多选，逗号分隔）
 */
public enum ComprehensiveEvalEnum {
    // 优劣势
    STRENGTHS_WEAKNESSES("1"),
    // 发展方向及规划说明
    DEVELOPMENT_PLAN("2"),
    // 推荐至储备池
    RECOMMEND_RESERVE("3"),
    // 推荐至继任梯队
    RECOMMEND_SUCCESSION("4");

    private final String value;

    ComprehensiveEvalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
