/*
 * Maps the two interval-closure choices to the codes "1" and "2", which getValue returns.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 分数轴区间开闭（配置 JSON 中 divideScale.range）
 */
public enum MapRangeEnum {
    // 左闭右开
    LEFT("1"),
    // 左开右闭
    RIGHT("2");

    private final String value;

    MapRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
