/*
 * Updates the invoice type of buyer-side invoices through
 * DataUpgradePluginUtils.updateInvoiceInvoiceType. It passes the log builder so the utility's
 * messages appear before the closing message in the result log.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;

/**
 * 旧数据升级：更新采方发票的发票类型
 */
public class PurInvoiceInvoiceTypeUpgradePluginImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Runs for dbKey unconditionally, with no configuration check like the one in the
            // line-type upgrades.
            DataUpgradePluginUtils.updateInvoiceInvoiceType(dbKey, pProcessInfo);
            pProcessInfo.append(
                    ResManager.loadKDString("旧数据升级完毕。", "PurInvoiceInvoiceTypeUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
            return result;
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            // The exception text is appended to the log, and the whole log is rethrown as the
            // KDBizException message.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
