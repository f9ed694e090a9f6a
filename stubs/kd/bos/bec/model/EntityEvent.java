// Stand-in for the host platform's entity event: carries the business keys (record ids as strings).
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {

    private final List<String> businesskeys;

    public EntityEvent(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
