/*
 * Mutable configuration item for a questionnaire, saved as JSON. It names one content entry with
 * its type, data source and reference, and carries three display flags. The no-argument
 * constructor leaves the strings null, with show and editable true and mustInput false. The
 * four-argument constructor sets only the strings and keeps the same flag defaults.
 */
package kd.tdc.oatr.common.bo.questionnaire;

/**
 * 问卷配置项（按 JSON 保存）；contentType "1" 评价维度，"2" 综合评价
 */
public class QuestionnaireConfigItem {

    private String contentName;

    private String contentType;

    private String dataSource;

    // 维度id或综合评价值
    private String refId;

    /**
     * These initializers run under both constructors, so every new item is shown and editable
     * until a setter turns that off.
     */
    private boolean show = true;

    private boolean editable = true;

    private boolean mustInput;

    public QuestionnaireConfigItem() {
    }

    public QuestionnaireConfigItem(String contentName, String contentType, String dataSource, String refId) {
        this.contentName = contentName;
        this.contentType = contentType;
        this.dataSource = dataSource;
        this.refId = refId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
