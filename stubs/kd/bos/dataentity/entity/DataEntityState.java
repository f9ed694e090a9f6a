// Stand-in for the host platform's entity state: the from-database flag and the properties changed since loading.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private boolean fromDatabase;
    private final Set<String> changed = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    /** Also forgets the tracked changes: the object now matches what is stored. */
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    /** Names of the properties set to another value; a reference x is named "x_id". */
    public Iterable<IDataEntityProperty> getBizChangedProperties() {
        List<IDataEntityProperty> props = new ArrayList<>();
        changed.forEach(name -> props.add(IDataEntityProperty.of(name, false)));
        return props;
    }

    void markChanged(String name) {
        changed.add(name);
    }
}
