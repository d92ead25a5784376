/*
 * Undoes red purchase receipt or inbound bills named in a distributed-transaction parameter by
 * running platform operations on them, then reports success or throws.
 */
package kd.scm.pur.service.kdtx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 采购收货单和采购入库单红单审核失败退回被调用RedReceiptInstockAuditService
 */
public class RedReceiptInstockReturnBackService extends BaseECService {

    protected Log log = LogFactory.getLog(RedReceiptInstockReturnBackService.class);
    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {

        log.info("采购收货单和采购入库单红单审核失败退回被调用RedReceiptInstockAuditService开始：");
        CommonDtxResponse result = new CommonDtxResponse();
        // The parameter must be a CommonParam holding businesskeys, entityname and operator;
        // businesskeys is turned into an array only on the unsubmit or delete path.
        CommonParam commonParam = (CommonParam) param;
        List businesskeys = (List) commonParam.get("businesskeys");
        String entityname = (String) commonParam.get("entityname");
        String operator = (String) commonParam.get("operator");
        String deleteOperator = "delete";
        String unsubmitOperator = "unsubmit";
        try {
            // For unsubmit, delete runs only if unsubmit succeeds. For delete, it runs directly.
            // Any other operator does nothing and still reports success. A failed unsubmit or
            // delete throws.
            OperationResult operationResult = null;
            if(unsubmitOperator.equals(operator)){
                operationResult = OperationServiceHelper.executeOperate(operator, entityname,
                        businesskeys.toArray(), OperateOption.create());
                // If unsubmit fails, delete is skipped and the unsubmit result is the one checked
                // below.
                if(operationResult.isSuccess()){
                    operationResult = OperationServiceHelper.executeOperate(deleteOperator, entityname,
                            businesskeys.toArray(), OperateOption.create());
                }
            }else if(deleteOperator.equals(operator)){
                operationResult = OperationServiceHelper.executeOperate(deleteOperator, entityname,
                        businesskeys.toArray(), OperateOption.create());
            }
            if (operationResult != null && !operationResult.isSuccess()) {
                throw new KDBizException(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        } catch (Exception e) {
            // Failed results and any other exception, including the one thrown just above, are
            // logged and rethrown as a KDBizException built by wrapExceptionErrorInfo, so the
            // caller sees a failure.
            log.info("采购收货单和采购入库单红单审核失败退回被调用RedReceiptInstockAuditService异常",e);
            throw new KDBizException(ExceptionUtil.wrapExceptionErrorInfo(e));
        }
        log.info("采购收货单和采购入库单红单审核失败退回被调用RedReceiptInstockAuditService结束：");
        Map<String, Object> resultMap = new HashMap<>(8);
        // Always true at this point: every failure has thrown above.
        resultMap.put("success", Boolean.TRUE);
        // The message text is fixed and names neither the operator nor the bills.
        resultMap.put("message", "供应链关闭信息同步成功。");
        result.putAll(resultMap);
        return result;
    }
}
