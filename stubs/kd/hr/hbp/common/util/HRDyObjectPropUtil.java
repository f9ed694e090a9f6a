// Stand-in for the HR platform's object property helpers, null-safe.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A null object gives id 0, or a null string.
 */
public class HRDyObjectPropUtil {

    public static long getId(DynamicObject obj) {
        return obj == null ? 0L : obj.getLong("id");
    }

    public static String getName(DynamicObject obj) {
        return getString(obj, "name");
    }

    public static String getString(DynamicObject obj, String prop) {
        return obj == null ? null : obj.getString(prop);
    }
}
