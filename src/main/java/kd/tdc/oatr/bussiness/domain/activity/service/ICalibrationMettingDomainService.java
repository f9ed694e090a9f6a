/*
 * Contract for the calibration meeting domain service. getInstance returns the singleton
 * CalibrationMettingDomainServiceImpl held by InstanceGenUtil, cast to this interface, so callers
 * share one implementation.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.tdc.oatr.bussiness.domain.activity.service.impl.CalibrationMettingDomainServiceImpl;
import kd.tdc.tdcs.bussiness.domain.base.service.ITDCBaseDomainService;

public interface ICalibrationMettingDomainService extends ITDCBaseDomainService {

    public static ICalibrationMettingDomainService getInstance() {
        return (ICalibrationMettingDomainService) InstanceGenUtil.getSingletonInstance(CalibrationMettingDomainServiceImpl.class);
    }

    DynamicObject queryByCalibrateSessionId(String selectProperties, Long calibrateSessionId);


}
