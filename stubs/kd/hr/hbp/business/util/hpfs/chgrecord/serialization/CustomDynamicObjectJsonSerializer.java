// Stand-in for the HR platform's change-record JSON reader: a flat JSON object becomes a DynamicObject of the entity.
package kd.hr.hbp.business.util.hpfs.chgrecord.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CustomDynamicObjectJsonSerializer {

    /**
     * JSON format: {"id": 1, "employee": 11, "adminorg": {"id": 5}, "isprimary": "1", ...}. A reference may be an id,
     * an object with "id", or written as "employee_id"; references are not loaded.
     */
    public static DynamicObject parseDynamicObjectJsonWithoutLoadReference(DynamicObject chgRecord, String json,
                                                                           String entityNumber, String privacyPropJson) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject values = JSON.parseObject(json);
        DynamicObject result = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).get("id");
            }
            if (value instanceof Integer) {
                value = ((Integer) value).longValue();
            }
            result.set(entry.getKey(), value);
        }
        return result;
    }
}
