// Stand-in for the host platform's business data service: whole-object loads and new objects over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return DataStore.load(entityNumber, filters, null, 0);
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityNumber));
    }
}
