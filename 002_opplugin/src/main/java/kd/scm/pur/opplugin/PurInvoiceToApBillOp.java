/*
 * Pushes purchase invoices to payable bills and reports the outcome on the operation result. A
 * validator runs PurInvoiceHelper.checkPurInvoiceData on each bill and marks any bill that gets a
 * message as failed. After the transaction, the bills are reloaded in full and pushed in one
 * batch. The results become one info entry listing the payable bill numbers and one error entry
 * joining the failure reasons. The operation's success ids are then set to the ids that the push
 * reported as successful.
 */
package kd.scm.pur.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.LanguageHelper;
import kd.scm.pur.business.PurInvoiceHelper;
import kd.scm.pur.business.bean.PushApBillResp;

/**
 * @Description: 采购发票推应付
 */

public final class PurInvoiceToApBillOp extends AbstractOperationServicePlugIn {
    private static Log log = LogFactory.getLog(PurInvoiceToApBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 单据编号
        e.getFieldKeys().add("billno");
        // 确认状态
        e.getFieldKeys().add("cfmstatus");
        // 单据状态
        e.getFieldKeys().add("billstatus");
        // 分录结算标记
        e.getFieldKeys().add("entryentity1.isentrypay");
        // 订单id
        e.getFieldKeys().add("entryentity1.pobillid1");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each bill is checked on its own, so a failure on one bill does not hide the
                // messages for the others.
                for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject bill = extendedDataEntity.getDataEntity();
                    StringBuilder checkMessage = new StringBuilder();
                    try {
                        // A non-empty returned string means the bill fails, and an empty one adds
                        // nothing.
                        checkMessage.append(PurInvoiceHelper.checkPurInvoiceData(new DynamicObject[]{bill}));
                    } catch (KDException exception) {
                        // A KDException becomes that bill's error message instead of ending the
                        // validation.
                        checkMessage.append(exception.getMessage());
                    }
                    if (checkMessage.length() > 0) {
                        addErrorMessage(extendedDataEntity, checkMessage.toString());
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        List<Object> pkIds = new ArrayList<>(1024);
        for (DynamicObject bill : e.getDataEntities()) {
            pkIds.add(bill.get("id"));
        }
        List<Object> successIds = new ArrayList<>(1024);
        // 成功提示信息
        StringBuilder message = new StringBuilder();
        // The bills are reloaded by id with the full pur_invoice type, so the push sees all fields
        // rather than only the prepared ones.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(pkIds.toArray(),
                EntityMetadataCache.getDataEntityType("pur_invoice"));
        if (invoices != null && invoices.length > 0) {
            // 失败提示信息
            StringBuilder errorMessage = new StringBuilder();
            // 应付单号集合
            Set<String> apBillNos = new HashSet<>(1024);
            try {
                List<PushApBillResp> results = PurInvoiceHelper.batchPushApBill(invoices);
                for (PushApBillResp result : results) {
                    // Each result carries a success flag, the bill id, the payable bill numbers
                    // and a failure message.
                    if (result.getIsPushSuccess()) {
                        successIds.add(result.getBillId());
                        // The HashSet drops duplicate payable numbers, and the order in which they
                        // are listed is not fixed.
                        apBillNos.addAll(result.getBillnoSet());
                    } else {
                        errorMessage.append(result.getMessage());
                    }
                }
            } catch (KDException exception) {
                if (exception.getMessage() != null && !exception.getMessage().isEmpty()) {
                    errorMessage.append(exception.getMessage());
                } else {
                    // When the exception has no message text, its class name is used so that the
                    // error entry is never blank.
                    errorMessage.append(exception.getClass().getName());
                }
            }

            // The operation's localized name is used as the title of both result entries.
            String name = LanguageHelper.getLocalValue(this.operateMeta.get("name"));
            if (!apBillNos.isEmpty()) {
                // For example, payable numbers AP01 and AP02 produce a message containing "[AP01,
                // AP02]", in the set's order.
                message.append(MessageFormat.format(
                        ResManager.loadKDString("生成应付成功，应付单号为{0}。", "PurInvoiceToApBillOp_0", "scm-pur-opplugin"),
                        apBillNos.toString())).append("\t\n");
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Info);
                operateErrorInfo.setTitle(name);
                operateErrorInfo.setMessage(message.toString());
                this.getOperationResult().getAllErrorInfo().add(operateErrorInfo);
            }

            // The failure messages from all bills are appended with no separator between them.
            if (errorMessage.length() > 0) {
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(ResManager.loadKDString("生成应付失败，原因如下：", "PurInvoiceToApBillOp_1", "scm-pur-opplugin"))
                        .append(System.lineSeparator()).append(errorMessage);
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setTitle(name);
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(errorMsg.toString());
                this.getOperationResult().getAllErrorInfo().add(operateErrorInfo);
                // Any failure marks the whole operation unsuccessful even when some invoices were
                // pushed; for example, three invoices with two pushed give both entries, two
                // success ids and success false.
                this.getOperationResult().setSuccess(false);
            }
        }
        // This line also runs when the reload returns nothing, which sets an empty list; the
        // success ids are only the bills the push reported, not every bill that passed validation.
        this.getOperationResult().setSuccessPkIds(successIds);
    }

}
