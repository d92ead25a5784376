package kd.scm.common.helper.scdatahandle.entity;

import java.io.Serializable;

/**
 * Stand-in for the outside library's data-handle log record.
 */
public class ScDataHandleLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String logDim;
    private String traceId;
    private String userName;
    private long creator;
    private String logAppId;
    private String params;
    private String paramsTag;
    private String config;
    private String configTag;
    private String entityDesc;
    private String operateDesc;
    private String state;
    private String logType;
    private String result;
    private int retry;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogDim() {
        return logDim;
    }

    public void setLogDim(String logDim) {
        this.logDim = logDim;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public String getLogAppId() {
        return logAppId;
    }

    public void setLogAppId(String logAppId) {
        this.logAppId = logAppId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getParamsTag() {
        return paramsTag;
    }

    public void setParamsTag(String paramsTag) {
        this.paramsTag = paramsTag;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getConfigTag() {
        return configTag;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public String getEntityDesc() {
        return entityDesc;
    }

    public void setEntityDesc(String entityDesc) {
        this.entityDesc = entityDesc;
    }

    public String getOperateDesc() {
        return operateDesc;
    }

    public void setOperateDesc(String operateDesc) {
        this.operateDesc = operateDesc;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }
}
