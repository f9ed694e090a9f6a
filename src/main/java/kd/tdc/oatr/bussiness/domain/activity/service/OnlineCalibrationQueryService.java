/*
 * Read-only queries over the online calibration entity. They load records by session, by record
 * ids, or by review object together with session, each with a field set fitted to its caller, some
 * including the talent-pool or echelon entry rows. queryCalibrationSessionAdjustNum counts, per
 * session, the records whose result was changed away from the pre-calibration value. All methods
 * share one stateless static helper bound to the entity.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OnlineCalibrationQueryService {

    // 服务类
    private final static HRBaseServiceHelper SERVICE_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 获取校准会对应的在线校准结果数据
     *
     * @param calibrateSessionId 校准会ID
     * @return 在线校准结果数据
     */
    public DynamicObject[] getOnlineCalibrationOriginalData(Long calibrateSessionId) {
        QFilter sessionIdFilter = new QFilter("calibratesession", QCP.equals, calibrateSessionId);
        // The field list covers employee, activity and session display data together with the
        // result, reason and pre-calibration value.
        return SERVICE_HELPER.queryOriginalArray("id,employee.id,employee.empnumber,employee.name,employee.headsculpture,calibrateresult," +
                        "calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,reviewobject.id," +
                        "calibratesession.id,calibratesession.name,calibratesession.number",
                new QFilter[]{sessionIdFilter});
    }

    /**
     * 查询在线校准结果
     *
     * @param pkIds 校准单ID集合
     * @return 校准单集合
     */
    public DynamicObject[] listOnlineCalibrationOriginalData(List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);
        // Same fields as the session query, plus reviewactivity.comprehensiveeval.
        return SERVICE_HELPER.queryOriginalArray("id,employee.id,employee.empnumber,employee.name,employee.headsculpture,calibrateresult," +
                        "calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.comprehensiveeval," +
                        "reviewactivity.number,reviewobject.id," +
                        "calibratesession.id,calibratesession.name,calibratesession.number",
                new QFilter[]{idFilter});
    }


    /**
     * 查询在线校准结果
     *
     * @param pkIds 校准单ID集合
     * @return 校准单集合
     */
    public DynamicObject[] listOnlineCalibrationReviewObjId(List<Long> pkIds) {
        QFilter idFilter = new QFilter("id", QCP.in, pkIds);
        // Returns only the ids needed to link each record to its activity and review object.
        return SERVICE_HELPER.queryOriginalArray("id,reviewactivity.id,reviewobject.id",
                new QFilter[]{idFilter});
    }


    /**
     * 查询在线校准关联人才池数据
     *
     * @param pkIds 校准单ID集合
     * @return 校准单集合
     */
    public DynamicObject[] listOnlineCalibrationRecTalentPool(List<Long> pkIds) {
        // Uses load rather than an original-array query, so the topool_entry rows come back as
        // entry collections on each object.
        return SERVICE_HELPER.load("id,reviewobject,reviewactivity," +
                        "topool_entry.talentpool," +
                        "topool_entry.recommenduser," +
                        "topool_entry.reason",
                new QFilter[]{new QFilter("id", "in", pkIds)});
    }


    /**
     * 查询在线校准关联接替班子数据
     *
     * @param pkIds 校准单ID集合
     * @return 校准单集合
     */
    public DynamicObject[] listOnlineCalibrationRecEchelon(List<Long> pkIds) {
        // Also fetches the session's calibration status, so callers can check it next to the
        // echelon entry rows.
        return SERVICE_HELPER.load("id,reviewactivity,reviewobject.id," +
                        "calibratesession.calibratestatus," +
                        "toechelon_entry.echelontarget," +
                        "toechelon_entry.echelonready," +
                        "toechelon_entry.echelonreferrer," +
                        "toechelon_entry.echelonsource," +
                        "toechelon_entry.echelonreason",
                new QFilter[]{new QFilter("id", "in", pkIds)});
    }

    /**
     * 获取某个在线校准单
     *
     * @param pkId 在线校准单ID
     * @return 原始的动态对象
     */
    public DynamicObject getOnlineCalibration(Long pkId) {
        // An "in" filter with a single id matches at most that one record.
        QFilter idFilter = new QFilter("id", "in", pkId);
        return SERVICE_HELPER.queryOriginalOne(
                "id,reviewobject.id,employee.id,calibrateresult,calibratereason,calibratebefore",
                new QFilter[]{idFilter});
    }

    /**
     * 在线校准根据校准会id和评价对象id获取在线校准数据
     *
     * @param reviewObjectIds 评价对象id
     * @param sessionIds      校准会id
     * @return 在线校准集合
     */
    public DynamicObject[] listOnlineCalibrationByReviewObject(List<Long> reviewObjectIds, List<Long> sessionIds) {
        // Both filters apply together: a record must match one of the review objects and one of
        // the sessions.
        QFilter reviewObjectFilter = new QFilter("reviewobject", "in", reviewObjectIds);
        QFilter sessionFilter = new QFilter("calibratesession", "in", sessionIds);
        return SERVICE_HELPER.queryOriginalArray("id,employee.id,employee.empnumber,employee.name,employee.headsculpture,calibrateresult," +
                        "calibratereason,calibratebefore,reviewactivity.id,reviewactivity.name,reviewactivity.number,reviewobject.id," +
                        "calibratesession.id,calibratesession.name,calibratesession.number,calibratesession.modifytime",
                new QFilter[]{reviewObjectFilter, sessionFilter});
    }

    /**
     * 查询校准会对应在线校准调整过的数量
     *
     * @param sessionIds 校准会id
     * @return 校准会id以及对应调整人数的map
     */
    public Map<Long, Integer> queryCalibrationSessionAdjustNum(List<Long> sessionIds) {
        // Sessions without any adjusted record are absent from the map, not mapped to zero.
        Map<Long, Integer> resultMap = new HashMap<>(sessionIds.size());
        QFilter sessionFilter = new QFilter("calibratesession", "in", sessionIds);
        DataSet dataSet = SERVICE_HELPER.queryDataSet(this.getClass().getName(),
                "id,calibratesession,calibrateresult,calibratebefore",
                new QFilter[]{sessionFilter});
        // An empty query result returns the empty map before any filtering or grouping.
        if (dataSet.isEmpty()) {
            dataSet.close();
            return resultMap;
        }
        dataSet = dataSet.filter(new FilterFunction() {
            private static final long serialVersionUID = 152330357246737052L;

            @Override
            public boolean test(Row row) {
                String calibrateBefore = row.getString("calibratebefore");
                String calibrateResult = row.getString("calibrateresult");
                // A record counts as adjusted only if its result is non-empty and differs from the
                // pre-calibration value. For example, before "A" with result "B" counts, while
                // result "A" or an empty result does not.
                return HRStringUtils.isNotEmpty(calibrateResult) && !HRStringUtils.equals(calibrateBefore, calibrateResult);
            }
        });
        // Grouping on calibratesession and counting rows gives one row per session with its
        // adjusted count.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"calibratesession"});
        groupbyDataSet = groupbyDataSet.count("count");
        DataSet dataSetResult = groupbyDataSet.finish();
        for (Row row : dataSetResult) {
            Long sessionId = row.getLong("calibratesession");
            Integer count = row.getInteger("count");
            resultMap.put(sessionId, count);
        }
        // Both the filtered and the grouped DataSet are closed after the result rows have been
        // read.
        dataSet.close();
        dataSetResult.close();
        return resultMap;
    }

    /**
     * 获取某个在线校准记录
     *
     * @param pkId    记录id
     * @return 在线校准记录
     */
    public DynamicObject getOnlineCalibrationById(Object pkId) {
        // Loads a single record by primary key with the employee, the activity and its creating
        // org, the session status, the review status and the topool_entry rows.
        return SERVICE_HELPER.queryOne(String.join(",", "employee",
                "reviewactivity.id",
                "reviewactivity.createorg.id",
                "calibratesession.calibratestatus",
                "reviewobject.reviewstatus",
                "topool_entry"), pkId);
    }

    /**
     * 判断在线校准记录是否存在
     *
     * @param filters 查询条件
     * @return 是否存在
     */
    public boolean isExists(QFilter[] filters) {
        // Returns true when at least one calibration record matches all the given filters.
        return SERVICE_HELPER.isExists(filters);
    }


}
