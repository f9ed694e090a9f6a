// Stand-in for the sibling module's org service: the root admin org is the current haos_adminorgdetail with a one-segment structlongnumber.
package kd.tdc.tdcs.bussiness.infrastructure.client.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IBizOrgUnitService {

    static IBizOrgUnitService getInstance() {
        return () -> {
            DynamicObject[] orgs = new HRBaseServiceHelper("haos_adminorgdetail").query("id,structlongnumber",
                    new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
            long root = 0L;
            for (DynamicObject org : orgs) {
                String longNumber = org.getString("structlongnumber");
                if (longNumber != null && !longNumber.isEmpty() && !longNumber.contains("!")
                        && (root == 0L || org.getLong("id") < root)) {
                    root = org.getLong("id");
                }
            }
            return root;
        };
    }

    long getRootOrgId();
}
