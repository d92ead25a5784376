package kd.scm.common.helper.scdatahandle;

import host.Host;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;

/**
 * Stand-in for the outside library's asynchronous retry queue: the queued task is recorded.
 */
public class ScDataHandleTaskHelper {

    public static void executeTask(ScStoreDataHandleMessageInfo messageInfo) {
        Host.record("ScDataHandleTaskHelper.executeTask", messageInfo);
    }
}
