/*
 * Defines only the codes "2" and "3"; manual entry, code "1", has no constant here.
 */
package kd.tdc.oatr.common.enums;

/**
 * 评价方案数据来源 oatr_evascheme.datasource（"1" 为手工录入）
 */
public enum DataSourceEnum {
    // 外部系统
    EXTERNAL_SYSTEM("2"),
    // 目标绩效
    TARGET_PERF("3");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
