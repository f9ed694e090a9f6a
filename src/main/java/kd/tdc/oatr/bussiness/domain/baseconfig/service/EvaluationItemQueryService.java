/*
 * Reads evaluation items of the oatr_evaitem entity by primary key through one shared static
 * helper. One method returns the capacity item reference and version fields, and the other returns
 * grade rows and the description.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;

public class EvaluationItemQueryService {

    private final static HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_evaitem");

    public DynamicObject[] queryEvaluationItem(List<Long> pkIds) {
        QFilter idFilter=new QFilter("id","in",pkIds);
        return REPOSITORY.queryOriginalArray("id,capacityitem.id,capacityitem.number,capacityitem.name,iscurrentversion,sourcevid", new QFilter[]{idFilter});
    }

    /**
     * Returns an empty array without querying when the id list is null or empty; otherwise it
     * selects each item's grade rows along with it.
     */
    public DynamicObject[] queryEvaluationItemWithGrades(List<Long> pkIds) {
        if(HRCollUtil.isEmpty(pkIds)) {
            return new DynamicObject[0];
        }
        QFilter idFilter=new QFilter("id","in",pkIds);
        return REPOSITORY.query("id,gradeentry,gradeentry.gradename,gradeentry.gradescore,description", new QFilter[]{idFilter});
    }

}
