// Stand-in for the host platform's transaction handle: a handle marked for rollback puts back, on close, the in-memory store as it was when the handle opened.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> opened = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            DataStore.restore(opened);
        }
    }
}
