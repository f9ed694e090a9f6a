/*
 * Queries history-model slices for a set of business ids. Implementers supply only the entity
 * name, and the default queryHis builds the filters and runs the query through HRBaseServiceHelper
 * against that entity.
 */
package kd.tdc.oatr.bussiness.infrastructure.client.history.service;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 数据模型历史切片查询
 */
public interface HistoryModelCommQuery {


    /**
     * 根据业务id(boid)和日期查询生效的历史切片数据
     *
     * @param idList 业务id列表
     * @param date 生效日期
     * @return  数据模型切片数据
     */
    default DynamicObject[] queryHis(List<Long> idList, LocalDate date) {
        QFilter qFilter = new QFilter("boid", "in", idList);
        QFilter isCurrentQFilter = new QFilter("iscurrentversion", "=", "0");
        // A slice matches when date falls between its bsed and bsled, both ends inclusive; this
        // filter is passed together with the boid, version and status filters.
        QFilter bSedQFilter = new QFilter("bsed", "<=", date)
                .and("bsled", ">=", date);
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", Lists.newArrayList("1", "2"));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
        // Only the boid field is selected, so the returned objects carry little beyond that field.
        return  serviceHelper.query("boid",new QFilter[]{qFilter,isCurrentQFilter,bSedQFilter,dataStatusQFilter });
    }

    /**
     * get entityName of historyModel
     *
     * @return  entityName
     */
    String getEntityName();
}
