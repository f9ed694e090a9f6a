/*
 * Refreshes the company, admin org, job and position references of every review object under the
 * given activities and then saves them. The objects are loaded with only those four fields. They
 * are passed, together with PROP_MAPPING, to UpdateHistoryVidService, and then saved, so whatever
 * that call sets on them is persisted.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.oatr.bussiness.dto.UpdateVidDto;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.UpdateHistoryVidService;
import kd.tdc.oatr.common.enums.VidPropType;

/**
 * 被评审人快照服务实现类
 */
public class ReviewObjectSnapshotServiceImpl implements ReviewObjectSnapshotService {

  private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

  /**
   * Groups the fields by VidPropType: ADMIN_ORG covers company and adminorg, JOB covers job, and
   * POSITION covers position.
   */
  private static final Map<VidPropType, List<String>> PROP_MAPPING = ImmutableMapUtil.of(
      VidPropType.ADMIN_ORG, Lists.newArrayList("company", "adminorg"),
      VidPropType.JOB, Collections.singletonList("job"),
      VidPropType.POSITION, Collections.singletonList("position"));

  @Override
  public void personInfoSnapshot(DynamicObject[] reviewActivityDOArr) {
    // A null or empty array returns early, and so do activities that have no objects, without
    // calling the history service or saving.
    if (reviewActivityDOArr == null || reviewActivityDOArr.length == 0) {
      return;
    }
    List<Long> activityIdList =
            Arrays.stream(reviewActivityDOArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    QFilter activityQF = new QFilter("reviewactivity", "in", activityIdList);
    DynamicObject[] reviewObjs = REPOSITORY.load("company,adminorg,position,job", new QFilter[] {activityQF});
    if (reviewObjs == null || reviewObjs.length == 0){
      return;
    }
    UpdateVidDto updateVidDto = new UpdateVidDto();
    updateVidDto.setDynamicObjectList(Arrays.asList(reviewObjs));
    updateVidDto.setPropMapping(PROP_MAPPING);
    UpdateHistoryVidService.getInstance().updateHistoryVid(updateVidDto);
    REPOSITORY.save(reviewObjs);
  }
}
