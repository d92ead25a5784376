package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * Stand-in for the host's push request: source and target entity, the selected source rows and
 * custom parameters (the convert plug-ins' option variables).
 */
public class PushArgs {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final List<ListSelectedRow> selectedRows;
    private final Map<String, String> customParams = new LinkedHashMap<>();

    public PushArgs(String sourceEntityNumber, String targetEntityNumber, List<ListSelectedRow> selectedRows) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.selectedRows = selectedRows;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
