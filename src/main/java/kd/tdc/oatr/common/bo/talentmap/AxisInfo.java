/*
 * Describes one axis of the talent map: the dimension's id and name, how its values are read
 * through ValueType, and how they are split into bands through DivideScale. Both nested classes
 * are plain holders that keep their codes as strings, and no code here checks those strings
 * against the enums.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 人才地图坐标轴：维度及其划分
 */
public class AxisInfo {

    // 维度id
    private String id;

    // 维度名称
    private String name;

    private ValueType valueType;

    private DivideScale divideScale;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public DivideScale getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(DivideScale divideScale) {
        this.divideScale = divideScale;
    }

    /**
     * 取值类型，见 MapAxisValueTypeEnum
     */
    public static class ValueType {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * 档位划分：range 见 MapRangeEnum；values 为分数上限、等级名称或百分比
     */
    public static class DivideScale {

        private String range;

        /**
         * Stored and returned by reference, so callers share the array; its length is not checked
         * against the grid's x-axis scale count.
         */
        private String[] values;

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String[] getValues() {
            return values;
        }

        public void setValues(String[] values) {
            this.values = values;
        }
    }
}
