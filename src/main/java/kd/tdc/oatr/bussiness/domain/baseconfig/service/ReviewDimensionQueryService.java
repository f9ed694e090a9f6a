/*
 * Looks up review dimensions of the oatr_reviewdimension entity by id list, by single id or by
 * number, always reading only id, number and name.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 盘点维度
 */
public class ReviewDimensionQueryService {


    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewdimension");
    
  

    public List<DynamicObject> getReviewDimensions(List<Long> ids){
        QFilter idFilter = new QFilter("id", QCP.in, ids);
        DynamicObject[] reviewDimensions = REPOSITORY.query("id,number,name", new QFilter[]{idFilter});
        // Copies the result into a new mutable list and returns an empty one when nothing matches,
        // so this method never returns null.
        if(reviewDimensions == null || reviewDimensions.length == 0){
            return Lists.newArrayListWithCapacity(0);
        }else{
            return Lists.newArrayList(Arrays.asList(reviewDimensions));
        }
    }

    public DynamicObject getReviewDimension(Long pkId){
        // A null or 0 id, like an empty number in the overload below, returns null without a
        // query.
        if(pkId == null || pkId == 0){
            return null;
        }
        return REPOSITORY.queryOne("id,number,name", pkId);
    }

    public DynamicObject getReviewDimension(String number){
        if(HRStringUtils.isEmpty(number)){
            return null;
        }
        return REPOSITORY.queryOne("id,number,name", new QFilter("number", QCP.equals, number));
    }

}
