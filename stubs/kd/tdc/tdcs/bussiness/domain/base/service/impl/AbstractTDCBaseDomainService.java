// Stand-in for the sibling module's base domain service: queries the entity named by the subclass's @EntityNumber.
package kd.tdc.tdcs.bussiness.domain.base.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.bussiness.domain.base.service.ITDCBaseDomainService;

public abstract class AbstractTDCBaseDomainService implements ITDCBaseDomainService {

    protected HRBaseServiceHelper getHelper() {
        EntityNumber entityNumber = getClass().getAnnotation(EntityNumber.class);
        if (entityNumber == null) {
            throw new IllegalStateException(getClass().getName() + " has no @EntityNumber");
        }
        return new HRBaseServiceHelper(entityNumber.value());
    }

    protected DynamicObject queryOne(String selectProps, QFilter[] filters) {
        return getHelper().queryOne(selectProps, filters);
    }
}
