package kd.scm.common.helper.scdatahandle.args;

import java.io.Serializable;

/**
 * Stand-in for the outside library's queued retry of a data handle, keyed by its log id.
 */
public class ScStoreDataHandleMessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String logId;
    private CosmicParamArgs scDataHandleArgs;
    private ScDataHandleConfig scDataHandleConfig;

    public ScStoreDataHandleMessageInfo(String logId) {
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public CosmicParamArgs getScDataHandleArgs() {
        return scDataHandleArgs;
    }

    public void setScDataHandleArgs(CosmicParamArgs scDataHandleArgs) {
        this.scDataHandleArgs = scDataHandleArgs;
    }

    public ScDataHandleConfig getScDataHandleConfig() {
        return scDataHandleConfig;
    }

    public void setScDataHandleConfig(ScDataHandleConfig scDataHandleConfig) {
        this.scDataHandleConfig = scDataHandleConfig;
    }
}
