/*
 * Maps the three kinds of axis value to the string codes "1" to "3" used in the configuration,
 * which getValue returns.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图坐标轴取值类型（配置 JSON 中 valueType.type）
 */
public enum MapAxisValueTypeEnum {
    // 分数：按数值区间划分
    SCORE("1"),
    // 等级：每档列出等级名称，可用逗号分隔多个
    GRADE("2"),
    // 百分比：按排名累积比例划分
    PERCENT("3");

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
