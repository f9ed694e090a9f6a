/*
 * Reads review activity templates of the oatr_reacttpl entity: one template's talent map rows, all
 * templates, templates by id, a count and a raw DataSet query. All methods share one static helper
 * and keep no state.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewActivityTplQueryService{

    private static final HRBaseServiceHelper REVIEW_ACTIVITY_TPL_HELPER = new HRBaseServiceHelper("oatr_reacttpl");

    /**
     * Fixed algorithm key passed with every queryDataSet call in this class.
     */
    private static final String ALGO_KEY="kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewActivityTplQueryService";

    /**
     * 查询盘点活动模板的人才地图配置
     * @param templateId
     * @return
     */
    public DynamicObject getReviewActivityTplTalentMapConfig(Long templateId) {
        return REVIEW_ACTIVITY_TPL_HELPER.queryOne("id,talentmapentry.id,talentmapentry.referstrategy,talentmapentry.isdefaultmap,talentmapentry.isdefaultmaplock,talentmapentry.gridtemplate,talentmapentry.isgridtemplatelock,talentmapentry.xaxisdim,talentmapentry.isxaxisdimlock,talentmapentry.yaxisdim,talentmapentry.isyaxisdimlock,talentmapentry.percarddim,talentmapentry.ispercarddimlock,talentmapentry.talentmapconfig_tag,talentmapentry.gridtplselecttime", templateId);
    }

    /**
     * Loads every template, since the empty filter array applies no condition; countReviewActTpl
     * counts with the same empty filter.
     */
    public DynamicObject[] queryReviewActTpl() {
        return REVIEW_ACTIVITY_TPL_HELPER.loadDynamicObjectArray(new QFilter[0]);
    }

    public DynamicObject[] queryReviewActTpl(List<Long> idList) {
        QFilter idFilter=new QFilter("id","in",idList);
        return REVIEW_ACTIVITY_TPL_HELPER.loadDynamicObjectArray(new QFilter[]{idFilter});
    }

    public int countReviewActTpl() {
        return REVIEW_ACTIVITY_TPL_HELPER.count(REVIEW_ACTIVITY_TPL_HELPER.getEntityName(), new QFilter[0]);
    }

    /**
     * Callers supply the field list, filters, ordering and row limit; only the algorithm key is
     * fixed here.
     */
    public DataSet queryDataSet(String field, QFilter[] filters, String orderBy, int limit) {
        return REVIEW_ACTIVITY_TPL_HELPER.queryDataSet(ALGO_KEY, field, filters, orderBy, limit);
    }

}
