/*
 * Switches the operation's progress to asynchronous mode in beforeExecuteOperationTransaction,
 * logging before it does so. The override does no other work and does not call the base method.
 */
package kd.scm.pur.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description: 采购发票推应付
 */
public class PurInvoiceToApSyncOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PurInvoiceToApSyncOp.class.getName());

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        log.info("beforeExecuteOperationTransaction");
        /**
         * switch to async
         * */
        log.info("swithToAsyn");
        this.getOperateProgress().swithToAsyn();
    }
}
