package kd.bos.bec.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's business event: its id, number and variables.
 */
public class KDBizEvent {
    private Long eventId;
    private String eventNumber;
    private Map<String, Object> variables = new LinkedHashMap<>();

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
