/*
 * Loads current-version records of the haos_adminorgdetail entity through one shared static
 * helper, either by id or by structnumber. Each lookup pairs its key filter with an
 * iscurrentversion equals "1" filter and returns raw DynamicObject arrays holding only the listed
 * fields.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgQueryService {
    private static final HRBaseServiceHelper HAOS_ADMINORGDETAIL_HELPER = new HRBaseServiceHelper(
        "haos_adminorgdetail");

    /**
     * Both filters go in one array, so a row must match an id in the list and also be the current
     * version; structlongnumber, boid and sourcevid come back with each row.
     */
    public static DynamicObject[] getAdminstructInfos(List<Long> allAdmOrgBoId) {
        QFilter qFilter = new QFilter("id", QCP.in, allAdmOrgBoId);
        QFilter isCurFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return HAOS_ADMINORGDETAIL_HELPER
            .load("id,structlongnumber,boid,sourcevid,iscurrentversion",
                new QFilter[] {qFilter, isCurFilter});
    }

    /**
     * Uses the same current-version restriction as the id lookup, but is keyed on structnumber and
     * returns name in place of structlongnumber.
     */
    public static DynamicObject[] getAdminorgInfos(List<String> structnumbers) {
        QFilter qFilter = new QFilter("structnumber", QCP.in, structnumbers);
        QFilter isCurFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        return HAOS_ADMINORGDETAIL_HELPER
            .load("id,name,boid,sourcevid,structnumber,iscurrentversion",
                new QFilter[] {qFilter, isCurFilter});
    }
}
