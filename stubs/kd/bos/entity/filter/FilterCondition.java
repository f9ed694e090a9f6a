// Stand-in for the host platform's saved filter condition: a plain list of filter rows (JSON bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON: {"filterRow":[{"fieldName":"gender","compareType":"=","value":"1"},
 * {"fieldName":"adminorg.id","compareType":"in","value":[1,2],"logic":"OR"}]}.
 * "logic" (AND by default) joins a row to the rows before it; AND binds tighter than OR.
 */
public class FilterCondition {

    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public static class FilterRow {

        private String fieldName;
        private String compareType = "=";
        private Object value;
        private String logic = "AND";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
