/*
 * Thin wrapper over the "oatr_revactadmorgtree" entity. It creates blank records, saves a list of
 * records, and deletes all records tied to given review activities. Callers fill the blank objects
 * from generatorEmptyObjs before passing them to save.
 */
package kd.tdc.oatr.bussiness.domain.activity.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReviewActivityAdminOrgService {
    private static final HRBaseServiceHelper REVACT_ADMORGTREE_HELPER = new HRBaseServiceHelper("oatr_revactadmorgtree");
    private static final Log LOG = LogFactory.getLog(ReviewObjectService.class);

    /**
     * Returns size new, unsaved objects; a size of 0 gives an empty list.
     */
    public List<DynamicObject> generatorEmptyObjs(int size) {
        List<DynamicObject> emptyActAdminOrgTrees = Lists.newArrayListWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            emptyActAdminOrgTrees.add(REVACT_ADMORGTREE_HELPER.generateEmptyDynamicObject());
        }
        return emptyActAdminOrgTrees;
    }

    public void save(List<DynamicObject> emptyActAdminOrgTrees) {
        REVACT_ADMORGTREE_HELPER.save(emptyActAdminOrgTrees.toArray(new DynamicObject[0]));
    }

    public void delete(List<Long> activityIds) {
        // Removes every record whose reviewactivity reference is in the list.
        REVACT_ADMORGTREE_HELPER.deleteByFilter(new QFilter("reviewactivity", "in", activityIds).toArray());
    }
}
