/*
 * Contract for rewriting reference fields on data slices to version ids; getInstance builds a new
 * UpdateHistoryVidServiceImpl on every call.
 */
package kd.tdc.oatr.bussiness.infrastructure.client.history.service;

import kd.tdc.oatr.bussiness.dto.UpdateVidDto;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.impl.UpdateHistoryVidServiceImpl;

/**
 * 更新数据切片的vid
 */
public interface UpdateHistoryVidService {

    static UpdateHistoryVidService getInstance() {
        return new UpdateHistoryVidServiceImpl();
    }

    void updateHistoryVid(UpdateVidDto vidDto);
}
