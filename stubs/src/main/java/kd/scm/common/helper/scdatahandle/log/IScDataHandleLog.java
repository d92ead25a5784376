package kd.scm.common.helper.scdatahandle.log;

import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;

/**
 * Stand-in for the outside library's data-handle log.
 */
public interface IScDataHandleLog {
    void info(ScDataHandleLogInfo logInfo);
}
