/*
 * Reads tdcs_talentfile records through one shared static helper. listTalentFile and getTalentFile
 * apply the same eight filters: the given ids, a primary undeleted assignment with status "1", a
 * primary current undeleted empposrel row, and datastatus "1". They differ only in id-in versus
 * id-equals and in the fields they load. listTalentFileByNumbers matches on employee.empnumber and
 * checks nothing but datastatus.
 */
package kd.tdc.oatr.bussiness.application.ext;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TalentFileQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER =
        new HRBaseServiceHelper("tdcs_talentfile");


    /**
     * All filters are combined in one array, so a talent file is dropped when it lacks a matching
     * assignment or empposrel row. An empty ids list yields an in-filter with no values.
     */
    public DynamicObject[] listTalentFile(List<Long> ids) {
        List<QFilter> talentFilterQFilters = Lists.newArrayList();
        talentFilterQFilters.add(new QFilter("id", QCP.in, ids));
        talentFilterQFilters.add(new QFilter("assignment.isprimary", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("assignment.assignmentstatus", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("assignment.isdeleted", QCP.equals, "0"));
        talentFilterQFilters.add(new QFilter("empposrel.isprimary", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("empposrel.iscurrentdata", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("empposrel.isdeleted", QCP.equals, "0"));
        talentFilterQFilters.add(new QFilter("datastatus", QCP.equals, "1"));

        return SERVICE_HELPER
            .load(String.join(",", "id", "employee", "empposrel", "affiliateadminorg", "org","empgroup")
                , talentFilterQFilters.toArray(new QFilter[0]));
    }

    /**
     * No assignment or empposrel conditions apply here, so files whose assignments are inactive or
     * deleted can still match as long as datastatus is "1".
     */
    public DynamicObject[] listTalentFileByNumbers(List<String> numbers) {
        QFilter empNumberFilter =
            new QFilter("employee.empnumber", QCP.in, numbers);
        QFilter statusFilter = new QFilter("datastatus", QCP.equals, "1");
        return SERVICE_HELPER
            .load(String.join(",", "id", "employee", "empposrel", "affiliateadminorg"),
                new QFilter[] {statusFilter, empNumberFilter});
    }

    /**
     * Uses the same conditions as listTalentFile, but with an equals on a single id. loadOne
     * returns one object carrying only employee and empposrel, so fields such as affiliateadminorg
     * are not loaded on the result.
     */
    public DynamicObject getTalentFile(long talentFileId) {
        List<QFilter> talentFilterQFilters = Lists.newArrayList();
        talentFilterQFilters.add(new QFilter("id", QCP.equals, talentFileId));
        talentFilterQFilters.add(new QFilter("assignment.isprimary", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("assignment.assignmentstatus", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("assignment.isdeleted", QCP.equals, "0"));
        talentFilterQFilters.add(new QFilter("empposrel.isprimary", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("empposrel.iscurrentdata", QCP.equals, "1"));
        talentFilterQFilters.add(new QFilter("empposrel.isdeleted", QCP.equals, "0"));
        talentFilterQFilters.add(new QFilter("datastatus", QCP.equals, "1"));

        return SERVICE_HELPER
            .loadOne(String.join(",", "employee", "empposrel")
                , talentFilterQFilters.toArray(new QFilter[0]));
    }
}
