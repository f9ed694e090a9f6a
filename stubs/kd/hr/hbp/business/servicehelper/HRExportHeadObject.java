// Stand-in for the host platform's export column header: a column key and its caption.
package kd.hr.hbp.business.servicehelper;

public class HRExportHeadObject {

    private final String key;
    private final String caption;

    public HRExportHeadObject(String key, String caption) {
        this.key = key;
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }
}
