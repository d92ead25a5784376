package kd.scm.common.helper.scdatahandle.storedata;

import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;

/**
 * Stand-in for the outside library's data push handler; a failure is thrown.
 */
public abstract class AbstractPushDataHandler {

    public abstract void exec(ScDataHandleResult result, CosmicParamArgs args);
}
