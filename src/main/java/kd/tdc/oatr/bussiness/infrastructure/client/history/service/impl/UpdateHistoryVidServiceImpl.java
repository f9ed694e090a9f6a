/*
 * Rewrites reference fields on a batch of DynamicObjects so that they point at version records
 * instead of business records. updateHistoryVid sorts the property types in the DTO's propMapping
 * and runs one handler per type from a fixed map, all mutating the same object list in place. The
 * admin-org, structure, position and job handlers gather ids with getIds, call a remote service
 * through InvokeHandler with the current date, and write the matching ids back. The
 * new-history-model handler makes no remote call and copies each referenced object's sourcevid.
 * Any non-KDBizException failure is wrapped in a KDBizException with a localized message.
 */
package kd.tdc.oatr.bussiness.infrastructure.client.history.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.guava.ImmutableMapUtil;
import kd.tdc.oatr.bussiness.dto.InvokeHandler;
import kd.tdc.oatr.bussiness.dto.InvokeParam;
import kd.tdc.oatr.bussiness.dto.UpdateVidDto;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.UpdateHistoryVidService;
import kd.tdc.oatr.common.enums.VidPropType;

/**
 * <b>描述<br></b>
 * 更新数据切片的vid service.<br>
 */
public class UpdateHistoryVidServiceImpl implements UpdateHistoryVidService {

    private static final Log LOG = LogFactory.getLog(UpdateHistoryVidServiceImpl.class);

    /**
     * 各类型的更新逻辑，彼此有依赖关系（机构架构需根据机构获取），
     * 因此执行顺序由 VidPropType 的 order 决定
     */
    private final Map<VidPropType, MyConsumer<UpdateVidDto>> handlerMap = ImmutableMapUtil.of(
                VidPropType.ADMIN_ORG_STRUCT, (MyConsumer<UpdateVidDto>) this::updateOrgStructRelateInfo,
                VidPropType.ADMIN_ORG, (MyConsumer<UpdateVidDto>) this::updateAdminOrgRelateInfo,
                VidPropType.POSITION, (MyConsumer<UpdateVidDto>) this::updatePositionRelateInfo,
                VidPropType.NEW_HISTORY_MODEL, (MyConsumer<UpdateVidDto>) this::updateNewHistoryModelRelateInfo,
                VidPropType.JOB, (MyConsumer<UpdateVidDto>) this::updateJobRelateInfo);


    /**
     * Returns without doing anything when the DTO is null or when either its object list or its
     * propMapping is empty. Otherwise every key of propMapping is handled exactly once, in
     * ascending getOrder.
     */
    @Override
    public void updateHistoryVid(UpdateVidDto vidDto) {

        if (vidDto == null || CollectionUtils.isEmpty(vidDto.getDynamicObjectList())
                || CollectionUtils.isEmpty(vidDto.getPropMapping())){
            return;
        }
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateHistoryVid:{}", vidDto.toString());
            }
            // Handlers share and modify the same objects, so order matters. The structure handler
            // reads the same ADMIN_ORG fields that the admin-org handler overwrites, so which of
            // the two runs first changes what it sees.
            vidDto.getPropMapping().keySet().stream().sorted(Comparator.comparing(VidPropType::getOrder))
                    .forEach(vidPropType -> handlerMap.get(vidPropType).consumer(vidDto));
        } catch (Exception e) {
            LOG.error("updateHistoryVid error: ", e);
            // A KDBizException is rethrown unchanged so its own message survives. Any other
            // exception becomes a KDBizException with a fixed error code and a localized retry
            // message, after the original has been logged.
            if (e instanceof KDBizException) {
                throw e;
            }
            // 更新历史切片ID异常
            throw new KDBizException(e, new ErrorCode("UpdateHistoryVidServiceImpl.updateHistoryVid",
                    ResManager.loadKDString("更新切片数据异常，请稍后再试。", "UpdateHistoryVidServiceImpl_0", "tdc-oatr-business", new Object[0])), new Object[0]);
        }
    }

    /**
     * Replaces each ADMIN_ORG field with the id of the admin-org record that the remote map
     * returns for the field's current id. Fields whose id is absent from the map keep their value.
     */
    private void updateAdminOrgRelateInfo(UpdateVidDto updateVidDto) {
        List<String> properties = updateVidDto.getPropMapping().get(VidPropType.ADMIN_ORG);
        List<Long> adminOrgIdList = getIds(updateVidDto.getDynamicObjectList(), properties);
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return;
        }
        Map<Long, DynamicObject> adminOrgInfoMap = (Map<Long, DynamicObject>) InvokeHandler.getInstance()
                .invokeService(INVOKE_PARAM_ADMIN_ORG, adminOrgIdList, new Date(), null);
        if (CollectionUtils.isEmpty(adminOrgInfoMap)){
            return;
        }
        // For example, a field referencing id 100 with a map entry 100 → record whose id is 205 is
        // set to 205. Null fields are skipped through the Optional chain.
        updateVidDto.getDynamicObjectList().forEach(dy -> properties.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .flatMap(dynamicObject -> Optional.ofNullable(adminOrgInfoMap.get(dynamicObject.getLong("id"))))
                .ifPresent(adminOrgInfo -> {
                    dy.set(prop, adminOrgInfo.get("id"));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("update adminOrgInfo id:{}", adminOrgInfo.get("id"));
                    }
                })));
    }

    /**
     * Does not change the ADMIN_ORG fields themselves. For each one it writes the structure vid
     * into the sibling property named by relatedPropMapping; for example, mapping "adminorg" →
     * "adminorgstruct" fills adminorgstruct.
     */
    private void updateOrgStructRelateInfo(UpdateVidDto updateVidDto) {
        List<String> adminOrgProps = updateVidDto.getPropMapping().get(VidPropType.ADMIN_ORG);
        List<Long> adminOrgIdList = getIds(updateVidDto.getDynamicObjectList(), adminOrgProps);
        if (CollectionUtils.isEmpty(adminOrgIdList)) {
            return;
        }
        // 根据行政组织id列表，查询行政组织架构信息，结果以行政组织id字符串为key
        Map<String, Map<String, Object>> structInfoMap = (Map<String, Map<String, Object>>) InvokeHandler.getInstance()
                .invokeService(INVOKE_PARAM_ADMIN_ORG_STRUCT, adminOrgIdList, new Date(), Boolean.TRUE);
        if (CollectionUtils.isEmpty(structInfoMap)) {
            LOG.warn("updateOrgStructRelateInfo.response-map-isEmpty");
            return;
        }

        updateVidDto.getDynamicObjectList().forEach(dy -> {
            adminOrgProps.forEach(adminOrgProp -> {
                Optional.ofNullable(dy.getDynamicObject(adminOrgProp))
                        .flatMap(subDy -> Optional.ofNullable(structInfoMap.get(String.valueOf(subDy.getLong("id")))))
                        .ifPresent(structInfo -> {
                            Object adminOrgStructVid = structInfo.get("adminorgstructvid");
                            Map<String, String> relatedPropMapping = updateVidDto.getRelatedPropMapping();
                            // The return only ends this one field's lambda; other fields and
                            // objects are still processed.
                            if (Objects.isNull(relatedPropMapping) || Objects.isNull(relatedPropMapping.get(adminOrgProp))) {
                                LOG.warn("update AdminOrgStruct getRelatedPropMapping error prop:{}, mapping:{} ", adminOrgProp, relatedPropMapping);
                                return;
                            }
                            String adminOrgStructProp = relatedPropMapping.get(adminOrgProp);
                            dy.set(adminOrgStructProp, adminOrgStructVid);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("update AdminOrgStruct adminOrgId:{}, structVid:{}", structInfo.get("id"), adminOrgStructVid);
                            }
                        });
            });
        });

    }


    /**
     * Replaces each POSITION field with the version id found in the response's hisdata list for
     * that field's business id. Nothing changes when the call fails or returns no data; only a
     * warning is logged.
     */
    private void updatePositionRelateInfo(UpdateVidDto updateVidDto) {
        List<String> positionProps = updateVidDto.getPropMapping().get(VidPropType.POSITION);
        List<Long> positionIds = getIds(updateVidDto.getDynamicObjectList(), positionProps);
        // getIds never returns null, so an empty check is enough here.
        if (positionIds.isEmpty()) {
            return;
        }
        HrApiResponse<Map<String, Object>> response = (HrApiResponse<Map<String, Object>>) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_POSITION,
                positionIds, new Date(), null);
        if (response.isSuccess() && !CollectionUtils.isEmpty(response.getData())) {
            Map<String, Object> responseData = response.getData();
            List<DynamicObject> hisData = (List<DynamicObject>) responseData.get("hisdata");
            if (HRCollUtil.isEmpty(hisData)) {
                LOG.warn("UpdateHistoryVidService.response data hisdata is isEmpty");
                return;
            }
            // Keys are the boid values as strings and values are the slice ids. When two slices
            // share a boid, the first one in the list wins.
            Map<String, Object> groupByBoId = hisData.stream()
                    .collect(Collectors.toMap(dataInfo -> String.valueOf(dataInfo.get("boid"))
                            , dataInfo -> dataInfo.get("id"), (oldValue, newValue) -> oldValue));
            updateVidDto.getDynamicObjectList().forEach(dy -> positionProps.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                    .ifPresent(dynamicObject -> {
                        // The id is read as a string so it matches the string keys built from
                        // boid.
                        String id = dynamicObject.getString("id");
                        dy.set(prop, groupByBoId.getOrDefault(id, dynamicObject));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("update position id:{}, vid:{}", id, groupByBoId.get(id));
                        }
                    })));
        } else {
            LOG.warn("UpdateHistoryVidService.response isSuccess:{}", response.isSuccess());
        }
    }

    /**
     * Handles NEW_HISTORY_MODEL fields without any remote call. Each referenced object is replaced
     * by its own sourcevid value.
     */
    private void updateNewHistoryModelRelateInfo(UpdateVidDto updateVidDto) {
        List<String> properties = updateVidDto.getPropMapping().get(VidPropType.NEW_HISTORY_MODEL);
        for (DynamicObject dynamicObject : updateVidDto.getDynamicObjectList()) {
            for (String property : properties) {
                DynamicObject fieldDy = dynamicObject.getDynamicObject(property);
                Optional.ofNullable(fieldDy)
                        .filter(filterDy -> Objects.nonNull(filterDy.getDynamicObjectType().getProperty("sourcevid")))
                        .ifPresent(dy -> {
                            dynamicObject.set(property, dy.get("sourcevid"));
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("update newHistoryModel id:{}, vid:{}", fieldDy.getLong("id"), fieldDy.getLong("sourcevid"));
                            }
                        });
            }
        }
    }

    /**
     * Replaces each JOB field with the id of the job history record whose boid matches the field's
     * current id. The whole step is skipped when there are no ids, the call is unsuccessful, or
     * its data is null.
     */
    private void updateJobRelateInfo(UpdateVidDto updateVidDto) {
        List<String> jobProps = updateVidDto.getPropMapping().get(VidPropType.JOB);
        List<Long> jobParams = getIds(updateVidDto.getDynamicObjectList(), jobProps);
        if (CollectionUtils.isEmpty(jobParams)){
            return;
        }
        HrApiResponse returnData = (HrApiResponse) InvokeHandler.getInstance().invokeService(INVOKE_PARAM_JOB,jobParams, new Date());
        if (!returnData.isSuccess()){
            LOG.warn("updateJobRelateInfo.returnData isSuccess false");
            return;
        }
        Object dataObj = returnData.getData();
        if (Objects.isNull(dataObj)){
            LOG.warn("updateJobRelateInfo.returnData getData isNull");
            return;
        }
        // The data is treated as a list of maps, each with boid and id entries. Duplicate boids
        // keep the first id.
        List<Map<String, Object>> data = (List<Map<String, Object>>) dataObj;
        Map<String, Object> boId2Id = data.stream().collect(Collectors.toMap(map -> String.valueOf(map.get("boid")),
                map -> map.get("id"), (v1, v2) -> v1));
        updateVidDto.getDynamicObjectList().forEach(dy-> jobProps.forEach(prop -> Optional.ofNullable(dy.getDynamicObject(prop))
                .ifPresent(dynamicObject -> {
                    String boId = dynamicObject.getString("id");
                    dy.set(prop, boId2Id.getOrDefault(boId, dynamicObject));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("update job id:{}, vid:{}", boId, boId2Id.get(boId));
                    }
                })));
    }

    /**
     * Collects ids from every listed property of every object, in object-then-property order, and
     * never returns null. A referenced DynamicObject contributes its id and a raw Long contributes
     * itself, so fields that an earlier handler rewrote to ids are still picked up. Null values
     * and other types are skipped, and duplicates are kept.
     */
    private List<Long> getIds(List<DynamicObject> dynamicObjects, final List<String> properties){
        List<Long> idList = new ArrayList<>(dynamicObjects.size());
        dynamicObjects.forEach(dynamicObject -> properties.forEach(prop->
                Optional.ofNullable(dynamicObject.get(prop)).ifPresent(obj->{
            if (obj instanceof DynamicObject) {
                final DynamicObject subDy = (DynamicObject) obj;
                idList.add(subDy.getLong("id"));
            }
            if (obj instanceof Long) {
                idList.add((Long) obj);
            }
        })));
        return idList;
    }

    /**
     * Each constant is passed to InvokeHandler.invokeService by exactly one handler: admin org,
     * org structure, position and job. NEW_HISTORY_MODEL has no constant because it reads its
     * values locally.
     */
    private static final InvokeParam INVOKE_PARAM_ADMIN_ORG = new InvokeParam("hrmp", "haos", "IHAOSBatchAdminOrgInfoQueryService", "queryAdminOrgDetailInfoByBoidToMap");
    private static final InvokeParam INVOKE_PARAM_ADMIN_ORG_STRUCT = new InvokeParam("hrmp", "haos", "IHAOSBatchAdminOrgInfoQueryService", "queryOrgStructToMap");
    private static final InvokeParam INVOKE_PARAM_POSITION = new InvokeParam("hrmp", "hbpm", "IPositionService", "queryPositionHis");
    private static final InvokeParam INVOKE_PARAM_JOB = new InvokeParam("hrmp", "hbjm", "IHBJMJobService", "queryJobHisInfoByBoIdToMap");

    /**
     * Gives the handler map a single parameter type so each method reference can be stored under
     * its VidPropType and called with the DTO.
     */
    @FunctionalInterface
    private interface MyConsumer<TT extends UpdateVidDto> {
        void consumer(TT updateVidDto);
    }

}
