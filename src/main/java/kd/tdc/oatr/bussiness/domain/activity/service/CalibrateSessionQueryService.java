/*
 * Reads calibration session records of the "oatr_calibratesession" entity through one
 * HRBaseServiceHelper built once in the static initializer and shared by every call. The methods
 * differ in which fields they select and in how rows come back: as loaded objects, plain query
 * arrays, a count, a DataSet, or a map grouped by review activity. The helper is the only state,
 * so the methods can be called in any order.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

public class CalibrateSessionQueryService {

    private static final HRBaseServiceHelper SERVICE_HELPER;

    /**
     * Passed unchanged as the first argument of queryDataSet; its value is this class's fully
     * qualified name.
     */
    private static final String ALGO_KEY = "kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService";

    static {
        SERVICE_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    }

    /**
     * 通过主键，加载校准信息
     *
     * @param pkId 校准评议id
     * @return 校准评议信息
     */
    public DynamicObject getCalibrateSession(Long pkId) {
        return SERVICE_HELPER.loadOne("id,number,name,reviewactivity,talentmap,calibratestatus,organizers,calibratereason,calibratepersonnum,writeway,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag,modifytime", pkId);
    }

    /**
     * 通过主键，列出校准信息
     *
     * @param pkIds 校准评议id
     * @return 校准评议信息
     */
    public DynamicObject[] listCalibrateSession(List<Long> pkIds) {
        // Selects the same fields as getCalibrateSession except calibratepersonnum and modifytime.
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);
        return SERVICE_HELPER.load("id,reviewactivity," +
                "talentmap,calibratestatus,organizers,calibratereason,writeway,xaxisdim,yaxisdim,percarddim,talentmapconfig_tag", new QFilter[]{idFilter});
    }

    /**
     * 查询指定人才地图下状态为C的校准会议
     *
     * @param talentMap 人才地图id
     * @return 校准会议信息
     */
    public DynamicObject[] listCalibrateSessionByTalentMap(String talentMap) {
        QFilter filter = new QFilter("talentmap", QCP.equals, talentMap);
        // Both filters must match, so only sessions on this talent map whose status code is
        // exactly "C" are returned.
        QFilter statusFilter = new QFilter("calibratestatus", QCP.equals, CalibrateSessionStatusEnum.END.getCode());
        return SERVICE_HELPER.queryOriginalArray("id,reviewactivity,talentmap,calibratestatus,modifytime", new QFilter[]{filter,statusFilter});
    }

    /**
     * 查询校准会议数量
     *
     * @return 数量
     */
    public int countCalibrateSession() {
        // An empty filter array puts no condition on the query, so every row of the entity is
        // counted.
        return SERVICE_HELPER.count(SERVICE_HELPER.getEntityName(), new QFilter[0]);
    }

    /**
     * queryDataSet
     *
     * @param field   field
     * @param filters filters
     * @param orderBy orderBy
     * @param limit   limit
     */
    public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit) {
        // The field list, filters, ordering and limit are passed through unchanged.
        return SERVICE_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }

    /**
     * 通过校准评议活动获取校准会议
     * @param reviewActivityIds 校准评议活动id列表
     * @param calibrateSessionStatus 校准会议状态
     * @param selectProperties 需要查询的属性
     * @return 校准会议信息
     */
    public Map<Long, List<DynamicObject>> getCalibrateSessionByActivityIds(List<Long> reviewActivityIds, String calibrateSessionStatus, String selectProperties) {
        // A null or empty id list returns an immutable empty map without touching the database.
        if (CollectionUtils.isEmpty(reviewActivityIds)) {
            return Collections.emptyMap();
        }
        QFilter filter = new QFilter("reviewactivity", QCP.in, reviewActivityIds);
        // A null or empty status adds no status condition; otherwise the status is ANDed onto the
        // activity filter.
        if (!HRStringUtils.isEmpty(calibrateSessionStatus)) {
            filter.and(new QFilter("calibratestatus", QCP.equals, calibrateSessionStatus));
        }
        // The grouping below reads reviewactivity.id, so the caller's selectProperties should
        // include the review activity.
        DynamicObject[] calibrateSessions = SERVICE_HELPER.query(selectProperties, filter.toArray());
        if (calibrateSessions.length == 0) {
            return Collections.emptyMap();
        }
        // Example: sessions A and B on activity 10 and C on activity 20 give {10=[A,B], 20=[C]};
        // activities with no matching session get no key.
        return Arrays.stream(calibrateSessions)
                .collect(Collectors.groupingBy(calibrateSession -> calibrateSession.getLong("reviewactivity.id")));
    }
}
