/*
 * Tells whether any review plan record matches all the given filters, passing them straight to the
 * shared helper.
 */
package kd.tdc.oatr.bussiness.domain.reviewplan.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewPlansQueryService {

    private final static HRBaseServiceHelper REVIEW_PLAN_HELPER = new HRBaseServiceHelper("oatr_reviewplans");

    /**
     * 根据过滤条件判断盘点计划是否存在
     */
    public boolean isExists(QFilter[] qFilters) {
        return REVIEW_PLAN_HELPER.isExists(qFilters);
    }

}
