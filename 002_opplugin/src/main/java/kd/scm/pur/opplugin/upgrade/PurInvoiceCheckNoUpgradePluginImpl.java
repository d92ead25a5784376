/*
 * Updates the check numbers of invoices from the last 24 months by passing a start date to
 * DataUpgradePluginUtils.updateInvoiceCheckNo, which appends its progress to the shared log
 * builder. Any exception becomes a KDBizException carrying that log.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;

/**
 * 发票单据：更新近两年发票单据对应的核销单号
 */
public class PurInvoiceCheckNoUpgradePluginImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // 获取两年前的时间
            Date beginDate = DateUtil.getPreviousSomeMonth(new Date(), 24);
            // The cutoff is computed from the clock at each run, so a later rerun moves the window
            // forward.
            DataUpgradePluginUtils.updateInvoiceCheckNo(dbKey, pProcessInfo, beginDate);
            pProcessInfo.append(
                    ResManager.loadKDString("旧数据升级完毕。", "PurStockListUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
            return result;
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            // Failure is signalled only by the thrown exception, with the accumulated log as its
            // message.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
