// Stand-in for the host platform's data entity serializer: JSON through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DataEntitySerializer {

    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }
}
