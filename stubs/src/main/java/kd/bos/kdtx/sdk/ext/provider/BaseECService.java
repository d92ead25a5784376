package kd.bos.kdtx.sdk.ext.provider;

import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * Stand-in for the host's distributed-transaction service base: the transaction host calls
 * doExecute with the parameter and the previous step's answer.
 */
public abstract class BaseECService {

    /** The transaction host's call of a step: the service class by name, the parameter as a CommonParam. */
    public static DtxResponse execute(String serviceClass, Map<String, Object> param) throws Exception {
        CommonParam commonParam = new CommonParam();
        commonParam.putAll(param);
        return ((BaseECService) TypesContainer.createInstance(serviceClass)).doExecute(commonParam, null);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastParam) throws Exception;
}
