package kd.scm.common.helper.scdatahandle.storedata;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;

/**
 * Stand-in for the outside library's push to this platform's own services: calls the named
 * service method with the parameter map through the host's dispatch.
 */
public class CosmicPushDataHandler extends AbstractPushDataHandler {

    @Override
    public void exec(ScDataHandleResult result, CosmicParamArgs args) {
        result.setData(DispatchServiceHelper.invokeBizService(args.getCloudId(), args.getAppId(), args.getServiceName(),
                args.getMethodName(), args.getParamMap()));
    }
}
