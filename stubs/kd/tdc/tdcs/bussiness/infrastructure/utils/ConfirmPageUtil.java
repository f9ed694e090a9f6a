// Stand-in for the sibling module's confirm-page helper: a modal show parameter carrying the labels and the export sheet.
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

public class ConfirmPageUtil {

    public static FormShowParameter getBatchConfirmPage(String allNumLbl, String fitNumLbl, String fitLbl, String noFitNumLbl,
                                                        String noFitLbl, String finalLbl, String excelName,
                                                        List<Map<String, Object>> exportDataList,
                                                        List<HRExportHeadObject> headDataList) {
        FormShowParameter page = new FormShowParameter();
        page.getOpenStyle().setShowType(ShowType.Modal);
        page.setCustomParam("lbl_allnum", allNumLbl);
        page.setCustomParam("lbl_fitnum", fitNumLbl);
        page.setCustomParam("lbl_fit", fitLbl);
        page.setCustomParam("lbl_nofitnum", noFitNumLbl);
        page.setCustomParam("lbl_nofit", noFitLbl);
        page.setCustomParam("lbl_final", finalLbl);
        page.setCustomParam("excelname", excelName);
        page.setCustomParam("exportdatalist", exportDataList);
        page.setCustomParam("headdatalist", headDataList);
        return page;
    }
}
