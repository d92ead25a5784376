package kd.scm.common.helper.scdatahandle.args;

import java.io.Serializable;

/**
 * Stand-in for the outside library's data-handle configuration: the channel, the handler class and descriptions.
 */
public class ScDataHandleConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String channelInfo;
    private String scHandleDataInfo;
    private String scPluginInfo;
    private String entityDesc;
    private String operateDesc;

    public String getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(String channelInfo) {
        this.channelInfo = channelInfo;
    }

    public String getScHandleDataInfo() {
        return scHandleDataInfo;
    }

    public void setScHandleDataInfo(String scHandleDataInfo) {
        this.scHandleDataInfo = scHandleDataInfo;
    }

    public String getScPluginInfo() {
        return scPluginInfo;
    }

    public void setScPluginInfo(String scPluginInfo) {
        this.scPluginInfo = scPluginInfo;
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
}
