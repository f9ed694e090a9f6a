/*
 * Mutable bean for one cell of a grid template, holding an internal number, a display number and a
 * name wrapped in BlockName. Each accessor only reads or writes its field.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * 九宫格格子：number 按行从 1 编号，customNumber 为显示编号（不含 "-"）
 */
public class GridBlockInfo {

    private String number;

    private String customNumber;

    /**
     * The name is nested as an object with a text field, so a null name and a null text are
     * separate cases.
     */
    private BlockName name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public BlockName getName() {
        return name;
    }

    public void setName(BlockName name) {
        this.name = name;
    }

    /**
     * 格子名称
     */
    public static class BlockName {

        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
