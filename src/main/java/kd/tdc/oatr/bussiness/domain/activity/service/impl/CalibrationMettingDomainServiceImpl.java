/*
 * Domain service bound to the oatr_calibrationmetting entity by @EntityNumber that finds one
 * meeting record by its calibration session id through the inherited queryOne.
 */
package kd.tdc.oatr.bussiness.domain.activity.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.base.service.annotation.EntityNumber;
import kd.tdc.oatr.bussiness.domain.activity.service.ICalibrationMettingDomainService;
import kd.tdc.tdcs.bussiness.domain.base.service.impl.AbstractTDCBaseDomainService;

@EntityNumber(value = "oatr_calibrationmetting")
public class CalibrationMettingDomainServiceImpl
  extends AbstractTDCBaseDomainService
  implements ICalibrationMettingDomainService {

    @Override
    public DynamicObject queryByCalibrateSessionId(String selectProperties, Long calibrateSessionId) {
        QFilter filter = new QFilter("calibratesession.id", "=", calibrateSessionId);
        // selectProperties is passed through unchanged, so the caller chooses which fields the
        // returned object carries.
        return this.queryOne(selectProperties, new QFilter[]{filter});
    }

}
