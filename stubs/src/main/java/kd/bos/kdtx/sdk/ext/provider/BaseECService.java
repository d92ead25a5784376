package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the host's distributed-transaction service base: the transaction host calls
 * doExecute with the parameter and the previous step's answer.
 */
public abstract class BaseECService {

    protected abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;
}
