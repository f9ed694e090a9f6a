/*
 * Carries a list of entity objects with two property mappings, one from VidPropType to lists of
 * property names and one from string to string. Each setter returns this, so an instance can be
 * built in one chained expression.
 */
package kd.tdc.oatr.bussiness.dto;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.common.enums.VidPropType;

public class UpdateVidDto {

    private List<DynamicObject> dynamicObjectList;

    private Map<VidPropType, List<String>> propMapping;

    private Map<String, String> relatedPropMapping;

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    public UpdateVidDto setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
        return this;
    }

    public Map<VidPropType, List<String>> getPropMapping() {
        return propMapping;
    }

    public UpdateVidDto setPropMapping(Map<VidPropType, List<String>> propMapping) {
        this.propMapping = propMapping;
        return this;
    }

    public Map<String, String> getRelatedPropMapping() {
        return relatedPropMapping;
    }

    public UpdateVidDto setRelatedPropMapping(Map<String, String> relatedPropMapping) {
        this.relatedPropMapping = relatedPropMapping;
        return this;
    }

    @Override
    public String toString() {
        // Prints only the "id" of each non-null object instead of whole objects; it expects the
        // list to be set and every object to have an "id" property.
        return "UpdateVidDto{" +
                "dynamicObjectList=" + dynamicObjectList.stream().filter(Objects::nonNull).map(dy -> dy.getLong("id")).collect(Collectors.toList()) +
                ", propMapping=" + propMapping +
                ", relatedPropMapping=" + relatedPropMapping +
                '}';
    }
}
