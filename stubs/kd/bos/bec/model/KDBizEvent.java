// Stand-in for the host platform's business event: the base of the entity event; id, number and source are only logged.
package kd.bos.bec.model;

public class KDBizEvent {

    public Object getEventId() {
        return null;
    }

    public String getEventNumber() {
        return null;
    }

    public Object getSource() {
        return null;
    }
}
