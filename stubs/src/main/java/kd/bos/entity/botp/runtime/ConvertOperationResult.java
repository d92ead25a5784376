package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's push result: the target bills made (and their pks once saved), a
 * message and one report line per bill that failed.
 */
public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<String> billReports = new ArrayList<>();
    private final List<DynamicObject> targetDataEntities = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargetDataEntities() {
        return targetDataEntities;
    }
}
