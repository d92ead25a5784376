package kd.bos.bec.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's entity event: an operation done on bills of an entity, by their pks.
 */
public class EntityEvent extends KDBizEvent {
    private String entityNumber;
    private String operation;
    private List<String> businesskeys = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }

    public void setBusinesskeys(List<String> businesskeys) {
        this.businesskeys = businesskeys;
    }
}
