/*
 * Stand-in for the host platform's filter condition as a filter grid holds it: rows of field,
 * compare type and value, each joined to the rows before it by "and" or "or". It travels as JSON.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    /** One condition row of the grid. */
    public static class SimpleFilterRow {

        private String fieldName;
        private String compareType;
        private String value;
        private String logic = "and";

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

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }
    }
}
