/*
 * Maintains online calibration records of the "oatr_onlinecalibration" entity for a calibration
 * session. generateOnlineCalibration creates one record per review object that has none yet, fills
 * its pre-calibration result, and deletes records whose review object has left the scope.
 * finishCalibrate later copies that pre-calibration result into any still-empty result.
 * getCalibrateResultBefore is the shared lookup behind both generation and
 * updateOnlineCalibrateResultBefore. Separately, saveSuccessorEchelon turns plain maps into
 * "sucp_candidate" objects and saves them in one transaction, reporting counts and per-row errors.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnlineCalibrationDomainService {

    private static final Log LOG = LogFactory.getLog(OnlineCalibrationDomainService.class);
    /**
     * Shared by every method and holds no per-call state; all reads and writes of calibration
     * records go through this helper bound to one entity.
     */
    private static final HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    private static final String SUCP_CANDIDATE = "sucp_candidate";
    /**
     * Written into nominatestatus of every candidate that saveSuccessorEchelon builds.
     */
    private static final String NOMINATE_STATUS_BE_NOMINATE = "10";

    /**
     * 完成校准
     *
     * @param calibrateObjs 待完成校准记录
     */
    public void finishCalibrate(List<DynamicObject> calibrateObjs) {
        // One timestamp is taken for the whole batch, so every record changed in this call gets
        // the same modifytime.
        Date now = new Date();
        for (DynamicObject onlineCalibration : calibrateObjs) {
            String calibrateResult = onlineCalibration.getString("calibrateresult");
            // Records that already carry a result are left as they are, though they still go into
            // the update below along with the rest of the list.
            if (HRStringUtils.isNotEmpty(calibrateResult)) {
                continue;
            }
            String calibrateBefore = onlineCalibration.getString("calibratebefore");
            // For example, calibratebefore "A" with an empty calibrateresult becomes result "A",
            // meaning the pre-calibration value is accepted unchanged.
            onlineCalibration.set("calibrateresult", calibrateBefore);
            long currUserId = RequestContext.get().getCurrUserId();
            onlineCalibration.set("modifier", currUserId);
            onlineCalibration.set("modifytime", now);
        }
        // With an empty list no update call is made.
        if (!calibrateObjs.isEmpty()) {
            SERVICE_HELPER.update(calibrateObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询在线校准
     *
     * @param props   查询字段
     * @param filters 查询条件
     * @return 在线校准信息
     */
    public DynamicObject[] queryOnlineCalibrateInfo(String props, QFilter[] filters) {
        return SERVICE_HELPER.load(props, filters);
    }

    /**
     * 保存接班梯队候选人
     *
     * @param paramMap 待保存数据
     * @return 保存成功数、失败数及错误信息
     */
    public Map<String, Object> saveSuccessorEchelon(Map<String, Object> paramMap) {
        // 保存成功数
        Map<String, Object> result = new HashMap<>(16);
        // Both counters start at zero, so every early return still gives the caller both keys.
        result.put("successSize", 0);
        // 保存失败数
        result.put("failSize", 0);
        // A missing map or missing "data" entry saves nothing and returns the zero counts.
        if (HRMapUtils.isEmpty(paramMap) || paramMap.get("data") == null) {
            LOG.error("OnlineCalibrationApplicationService.saveSuccessorEchelon paramMap is empty");
            return result;
        }
        List<Map<String, Object>> data;
        try {
            // The generic cast only checks that the value is a List; element types are not
            // checked, so a non-Long id fails later in the streams and loops below, outside this
            // catch.
            data = (List<Map<String, Object>>) paramMap.get("data");
        } catch (Exception e) {
            LOG.error("OnlineCalibrationApplicationService.saveSuccessorEchelon param parse error", e);
            return result;
        }

        DynamicObjectCollection billDyCollection = new DynamicObjectCollection();
        long currUserId = RequestContext.get().getCurrUserId();

        // 查询主任职的服务年限
        List<Long> employeeIds = data.stream().filter(item -> item.get("employee") != null)
                .map(item -> (Long) item.get("employee"))
                .collect(Collectors.toList());
        // Limits service-length rows to the employee's primary assignment and to current data.
        QFilter[] perserlenFilters = new QFilter[]{
                new QFilter("assignment.isprimary", "=", "1"),
                new QFilter("employee.id", "in", employeeIds),
                new QFilter("iscurrentdata", "=", "1")};
        // The load is skipped when no entry has an employee, so no query is built with an empty
        // "in" list.
        DynamicObject[] perserlens = employeeIds.isEmpty() ? new DynamicObject[0] :
                BusinessDataServiceHelper.load("hrpi_perserlen", "id,employee,comserviceyear,socialworkage", perserlenFilters);
        // Maps employee id to service-length record id; if an employee has several rows, the first
        // is kept. An employee with no row gets a null perserlen_id below.
        Map<Long, Long> perserlenMap = Arrays.stream(perserlens).collect(Collectors
                .toMap(k -> k.getLong("employee.id"), v -> v.getLong("id"), (k1, k2) -> k1));

        // Each input map becomes exactly one candidate, in input order, so array index i matches
        // data entry i when errors are mapped back later; the status, enable and nomination values
        // are fixed for every candidate.
        data.forEach(item -> {
            Long targetId = (Long) item.get("target");
            Long employeeId = (Long) item.get("employee");
            Long readyId = (Long) item.get("ready");
            Long talentfileId = (Long) item.get("talentfile");
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(SUCP_CANDIDATE);
            dy.set("number", item.get("number"));
            dy.set("name", item.get("name"));
            dy.set("employee_id", employeeId);
            dy.set("perserlen_id", perserlenMap.get(employeeId));
            dy.set("talentfile_id", talentfileId);
            dy.set("target_id", targetId);
            dy.set("ready_id", readyId);
            dy.set("referrer_id", item.get("referrer"));
            dy.set("recsource_id", item.get("recsource"));
            dy.set("recommandop", item.get("recommandop"));
            dy.set("nominatestatus", NOMINATE_STATUS_BE_NOMINATE);
            dy.set("creator_id", currUserId);
            dy.set("createtime", new java.util.Date());
            dy.set("modifier_id", currUserId);
            dy.set("modifytime", new java.util.Date());
            dy.set("enable", "1");
            dy.set("status", "C");
            dy.set("org", item.get("org"));
            dy.set("adminorg", item.get("adminorg"));
            billDyCollection.add(dy);
        });

        // With an empty data list, the [0] access below throws inside the try; the exception is
        // logged, rolled back, and the zero counts are returned.
        DynamicObject[] dynamicObjectArray = billDyCollection.toArray(new DynamicObject[0]);
        // TX.required joins the current transaction or opens one; the finally block must close the
        // handle on every path.
        TXHandle txhandle = TX.required();
        try {
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("isopcancel", "0");
            saveOption.setVariableValue("ishasright", "true");
            saveOption.setVariableValue("skipCheckDataPermission", "true");
            // The entity name is read from the first object, so all objects must share one type,
            // which holds because all are built as SUCP_CANDIDATE.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    dynamicObjectArray[0].getDynamicObjectType().getName(),
                    dynamicObjectArray,
                    saveOption);
            // 保存成功数
            result.put("successSize", saveResult.getSuccessPkIds().size());
            // 保存失败数
            result.put("failSize", dynamicObjectArray.length - saveResult.getSuccessPkIds().size());
            // Only a fully successful save returns without marking rollback; the finally block
            // still closes the handle.
            if (saveResult.isSuccess()) {
                return result;
            }

            // Any failure rolls back the whole transaction, so no row counts as saved.
            txhandle.markRollback();
            result.put("successSize", 0);
            result.put("failSize", dynamicObjectArray.length);
            ValidateResultCollection validateResult = saveResult.getValidateResult();
            List<Map<String, Object>> saveErrorData = new ArrayList<>(16);
            // 提取每个验证结果中的错误信息
            validateResult.getValidateErrors().forEach(error -> {
                // 处理每个子错误
                error.getAllErrorInfo()
                        .forEach(info -> {
                            // The data entity index points back into dynamicObjectArray, which
                            // lets each error be reported with that row's employee and target ids.
                            int dataEntityIndex = info.getDataEntityIndex();
                            // 检查dataEntityIndex是否在有效范围内
                            if (dataEntityIndex >= 0 && dataEntityIndex < dynamicObjectArray.length) {
                                DynamicObject dynamicObject = dynamicObjectArray[dataEntityIndex];
                                String errorMsg = info.getMessage();
                                Map<String, Object> errorItem = new HashMap<>(16);
                                errorItem.put("employee_id", dynamicObject.get("employee_id"));
                                errorItem.put("target_id", dynamicObject.get("target_id"));
                                errorItem.put("errorMsg", errorMsg);
                                saveErrorData.add(errorItem);
                                LOG.error("OnlineCalibrationApplicationService.saveSuccessorEchelon save error",
                                        info);
                            } else {
                                // 处理dataEntityIndex越界的情况
                                LOG.error(
                                        "OnlineCalibrationApplicationService.saveSuccessorEchelon dataEntityIndex out of bounds: {}",
                                        dataEntityIndex);
                            }
                        });
            });
            // The errorData key is present only when at least one error could be mapped to a row.
            if (!saveErrorData.isEmpty()) {
                result.put("errorData", saveErrorData);
            }
            return result;
        } catch (Exception e) {
            LOG.error("OnlineCalibrationApplicationService.saveSuccessorEchelon save error", e);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
        return result;
    }


    public void updateOnlineCalibrateInfo(DynamicObject[] calibrateObjs) {
        // Saves the given objects as they are, with no change to modifier or modifytime.
        SERVICE_HELPER.update(calibrateObjs);
    }

    /**
     * 删除在线校准数据
     *
     * @param calibrateSessionId 校准会ID
     */
    public void deleteByCalibrateSessionId(long calibrateSessionId) {
        // Removes every calibration record of the session, whatever its result.
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calibrateSessionId);
        SERVICE_HELPER.deleteByFilter(new QFilter[]{sessionFilter});
    }

    /**
     * 生成在线校准结果记录
     * 如果已经存在（判断依据为这个校准会+评价对象ids对应的在线校准是否存在），则不需要生成在线校准记录
     *
     * @param activityId         评估活动id
     * @param calibrateSessionId 校准会id
     * @param reviewObjIds       评价对象id
     * @param reviewObjectData   评价对象数据
     * @param talentMapId        人才地图标识
     */
    public void generateOnlineCalibration(long activityId, long calibrateSessionId,
                                          List<Long> reviewObjIds, DynamicObject[] reviewObjectData,
                                          String talentMapId) {
        QFilter sessionFilter = new QFilter("calibratesession.id", QCP.equals, calibrateSessionId);
        // Existing records of the session decide which review objects still need a record and
        // which must be removed.
        DynamicObject[] calibrations = SERVICE_HELPER.load("employee,reviewobject,calibratesession,calibratesession.talentmap",
                new QFilter[]{sessionFilter});
        // Pre-calibration results are worked out once for all review objects before the loop.
        Map<Long, String> calibrateResultMap = getCalibrateResultBefore(reviewObjectData, talentMapId);
        List<Long> hasSaveReviewObjIds = Arrays.stream(calibrations)
                .map(calibration -> calibration.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        List<DynamicObject> onlineCalibration = Lists.newArrayList();
        for (DynamicObject reviewObjectDatum : reviewObjectData) {
            long reviewObjId = reviewObjectDatum.getLong("id");
            // Review objects that already have a record are skipped, so calling this again does
            // not duplicate records.
            if (hasSaveReviewObjIds.contains(reviewObjId)) {
                continue;
            }
            // The current user and the time are read per record, so records in one batch can
            // differ slightly in createtime.
            DynamicObject onlineCalObj = SERVICE_HELPER.generateEmptyDynamicObject();
            onlineCalObj.set("employee", reviewObjectDatum.get("employee"));
            onlineCalObj.set("calibratesession", calibrateSessionId);
            onlineCalObj.set("reviewobject", HRDyObjectPropUtil.getId(reviewObjectDatum));
            onlineCalObj.set("reviewactivity", activityId);
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            onlineCalObj.set("creator", currUserId);
            onlineCalObj.set("createtime", now);
            onlineCalObj.set("modifier", currUserId);
            onlineCalObj.set("modifytime", now);
            // 校准前结果
            String calibrateResult = calibrateResultMap.get(reviewObjId);
            // An empty lookup result leaves calibratebefore unset instead of storing an empty
            // string.
            if (HRStringUtils.isNotEmpty(calibrateResult)) {
                onlineCalObj.set("calibratebefore", calibrateResult);
            }
            onlineCalibration.add(onlineCalObj);
        }

        // Only records created in this call are saved; a call where every review object already
        // has a record saves an empty array.
        SERVICE_HELPER.save(onlineCalibration.toArray(new DynamicObject[0]));
        // 删除已不在评价对象范围内的在线校准记录
        hasSaveReviewObjIds.removeAll(reviewObjIds);
        QFilter qFilter = new QFilter("reviewobject.id", "in", hasSaveReviewObjIds);
        SERVICE_HELPER.deleteByFilter(new QFilter[]{sessionFilter, qFilter});
    }

    /**
     * 获取校准前结果
     *
     * @param reviewObjectData 评价对象
     * @param talentMapKey     人才地图标识
     * @return 评价对象id与校准前结果的映射
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjectData, String talentMapKey) {
        // For each review object, the value under the talent map key is looked up first in
        // entryentity_map and then in entryentity_mapbefore, falling back to an empty string. For
        // example, if entryentity_map has no matching mapkey but entryentity_mapbefore has the
        // matching key with value "B", the result is "B". If two review objects share an id, the
        // first one's value is kept.
        return Arrays.stream(reviewObjectData).collect(Collectors.toMap(reviewObject -> reviewObject.getLong("id"),
                reviewObject -> {
                    DynamicObjectCollection entryEntityMap = reviewObject.getDynamicObjectCollection("entryentity_map");
                    if (CollectionUtils.isNotEmpty(entryEntityMap)) {
                        Optional<DynamicObject> mapObj = entryEntityMap.stream()
                                .filter(map -> HRStringUtils.equals(talentMapKey, map.getString("mapkey")))
                                .findFirst();
                        if (mapObj.isPresent()) {
                            return mapObj.get().getString("mapvalue");
                        }
                    }

                    DynamicObjectCollection entryEntityMapBefore = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                    if (CollectionUtils.isNotEmpty(entryEntityMapBefore)) {
                        Optional<DynamicObject> mapBeforeObj = entryEntityMapBefore.stream()
                                .filter(mapBefore -> HRStringUtils.equals(talentMapKey, mapBefore.getString("mapbeforekey")))
                                .findFirst();
                        if (mapBeforeObj.isPresent()) {
                            return mapBeforeObj.get().getString("mapbeforevalue");
                        }
                    }

                    // The empty string keeps Collectors.toMap from receiving a null value; callers
                    // test for it with isNotEmpty.
                    return "";
                },
                (v1, v2) -> v1));
    }

    /**
     * 根据校准会查询
     * 只查询评价对象id和员工的头像
     *
     * @param calibrationSessionId 校准会id
     * @return 在线校准数据
     */
    public DynamicObject[] queryReviewByCalibration(long calibrationSessionId) {
        QFilter calibrationFilter = new QFilter("calibratesession.id", QCP.equals, calibrationSessionId);
        // Returns only the review object id and the employee head picture for each record of the
        // session.
        return SERVICE_HELPER.query("reviewobject.id,employee.headsculpture", new QFilter[]{calibrationFilter});
    }


    /**
     * 更新在线校准中校准前结果
     *
     * @param onlineCalibrationData 在线校准数据
     * @param talentMap             人才地图
     * @param reviewObjectData      评价对象
     */
    public void updateOnlineCalibrateResultBefore(List<DynamicObject> onlineCalibrationData,
                                                  String talentMap,
                                                  DynamicObject[] reviewObjectData) {
        // Every record is overwritten. A record whose review object is missing from
        // reviewObjectData gets null, and one with no matching map entry gets an empty string.
        Map<Long, String> reviewMapBeforeValueMap = getCalibrateResultBefore(reviewObjectData, talentMap);
        for (DynamicObject onlineCalibration : onlineCalibrationData) {
            long reviewObjId = onlineCalibration.getLong("reviewobject.id");
            onlineCalibration.set("calibratebefore", reviewMapBeforeValueMap.get(reviewObjId));
        }
        // With an empty list no update call is made.
        if (!onlineCalibrationData.isEmpty()) {
            SERVICE_HELPER.update(onlineCalibrationData.toArray(new DynamicObject[0]));
        }
    }



    /**
     * 根据评估活动 + 评价对象ids查询在线校准结果，查询到的就是需要展示的评价对象
     *
     * @param activityId   评估活动ID
     * @param reviewObjIds 评价对象ID
     * @return 在线校准数据
     */
    public DynamicObject[] getOnlineCalibrationDataByReviewObjIds(long activityId, List<Long> reviewObjIds) {
        // Both filters apply together: records of this activity whose review object is in the
        // list.
        QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);
        QFilter objFilter = new QFilter("reviewobject.id", QCP.in, reviewObjIds);
        return SERVICE_HELPER.queryOriginalArray("id,calibratesession,reviewobject", new QFilter[]{activityFilter, objFilter});
    }

    /**
     * 根据校准会ID查询在线校准数据
     *
     * @param ids 校准会
     * @return 在线校准数据
     */
    public DynamicObject[] getOnlineCalibration(List<Long> ids) {
        // Returns id, session and review object for the records of all given sessions.
        QFilter idFilter = new QFilter("calibratesession.id", QCP.in, ids);
        return SERVICE_HELPER.queryOriginalArray("id,calibratesession,reviewobject", new QFilter[]{idFilter});
    }

}
