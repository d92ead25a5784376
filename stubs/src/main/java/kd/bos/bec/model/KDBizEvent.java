package kd.bos.bec.model;

/**
 * Stand-in for the host's business event: its id.
 */
public class KDBizEvent {
    private Long eventId;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
