package kd.scm.common.helper.scdatahandle.log;

import host.Host;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

/**
 * Stand-in for the outside library's data-handle log: each record is recorded.
 */
public class ScDataHandleLog implements IScDataHandleLog {

    @Override
    public void info(ScDataHandleLogInfo logInfo) {
        Host.record("ScDataHandleLog.info", logInfo);
    }
}
