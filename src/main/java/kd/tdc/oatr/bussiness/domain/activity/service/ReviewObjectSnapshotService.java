package kd.tdc.oatr.bussiness.domain.activity.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 被评审人快照服务接口
 */
public interface ReviewObjectSnapshotService {

  /**
   * 被评审人快照
   *
   * @param reviewActivityDOArr 评审批次
   */
  void personInfoSnapshot(DynamicObject[] reviewActivityDOArr);
}
