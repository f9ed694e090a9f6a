/*
 * Reads single grid template records of the oatr_gridtemplate entity by primary key, returning one
 * field or a small field set. Every method treats a null or 0 id as unset and returns null without
 * querying.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;

public class GridTemplateQueryService {

    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_gridtemplate");


    public Date getUpdateTime(Long pkId) {
        if(pkId == null || pkId == 0){
            return null;
        }
        // Returns null both when no record matches and when HRObjectUtils reports the loaded
        // object as empty.
        DynamicObject gridTemplate = REPOSITORY.queryOriginalOne("id,updatetime", pkId);
        if(HRObjectUtils.isEmpty(gridTemplate)){
            return null;
        }
        return gridTemplate.getDate("updatetime");
    }


    public String getGridConfigInfo(Long pkId) {
        if(pkId == null || pkId == 0){
            return null;
        }
        DynamicObject gridTemplate = REPOSITORY.queryOriginalOne("id,gridconfig_tag", pkId);
        if(HRObjectUtils.isEmpty(gridTemplate)){
            return null;
        }
        return gridTemplate.getString("gridconfig_tag");
    }

    public DynamicObject getGridTemplate(Long pkId) {
        if(pkId == null || pkId == 0){
            return null;
        }
        // Unlike the two methods above, which pass the id directly, this one builds an equality
        // filter on id and also reads number and name.
        QFilter idFilter = new QFilter("id", QCP.equals, pkId);
        return REPOSITORY.queryOne("id,number,name,gridconfig_tag", idFilter);
    }
}
