// Stand-in for the host platform's business event: id, number and source, settable by tests.
package kd.bos.bec.model;

public class KDBizEvent {

    private Object eventId;
    private String eventNumber;
    private Object source;

    public Object getEventId() {
        return eventId;
    }

    public void setEventId(Object eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
