/*
 * Holds a single eagerly created helper bound to the oatr_evaitem entity. The private constructor
 * makes getInstance the only way to reach it, and its query behaviour comes from the superclass
 * and HistoryModelCommQuery.
 */
package kd.tdc.oatr.bussiness.domain.baseconfig.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.infrastructure.client.history.service.HistoryModelCommQuery;

public class EvaluationItemRepository extends HRBaseServiceHelper implements HistoryModelCommQuery {

    private static final EvaluationItemRepository INSTANCE = new EvaluationItemRepository();

    public static EvaluationItemRepository getInstance(){
        return INSTANCE;
    }

    private EvaluationItemRepository() {
        super("oatr_evaitem");
    }


}
