// Stand-in for the host platform's query service: existence checks against the in-memory store.
package kd.bos.servicehelper;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return DataStore.count(entityNumber, filters) > 0;
    }
}
