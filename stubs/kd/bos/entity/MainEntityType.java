// Stand-in for the host platform's entity metadata: the header type of an entity, read from the schema registry.
package kd.bos.entity;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, Map<String, String> fields, Map<String, Map<String, String>> entries,
                          Collection<String> dbIgnore) {
        super(name, fields, entries, dbIgnore);
    }
}
