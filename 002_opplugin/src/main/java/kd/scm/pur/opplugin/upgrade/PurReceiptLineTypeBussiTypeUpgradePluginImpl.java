/*
 * Upgrade entry point for purchase receipt and receipt-return line type / business type history.
 * If ApiConfigUtil.hasCQScmConfig() is false it returns success with a skip message. Otherwise it
 * logs a labelled start message, delegates to
 * LineTypeBussiTypeUpgradePluginUtils.upgradeReceiptData with the shared StringBuilder, and sets
 * success from that call's boolean. Exceptions become a KDBizException with the accumulated log.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.pur.common.upgrade.LineTypeBussiTypeUpgradePluginUtils;

/**
 * 采购收货/收货退货业务类型/行类型历史数据升级
 */
public class PurReceiptLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurReceiptLineTypeBussiTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Skip path: success is set and returned before any data is read.
            if (!ApiConfigUtil.hasCQScmConfig()) {
                result.setSuccess(true);
                pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussinessTypeUpgradePlugin_5", "scm-pur-opplugin", new Object[0]));
                result.setLog(pProcessInfo.toString());
                return result;
            }

            pProcessInfo.append(
                    ResManager.loadKDString("采购收货/收货退货:", "PurLineTypeBussiTypeUpgradePlugin_7", "scm-pur-opplugin", new Object[0]));
            pProcessInfo.append(
                    ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。", "PurLineTypeBussiTypeUpgradePlugin_1", "scm-pur-opplugin", new Object[0]));
            // This log snapshot is taken before the utility call, so a failure inside it still
            // leaves the start message in the result; it is overwritten below.
            result.setLog(pProcessInfo.toString());
            boolean upgradePurReceiptResult = LineTypeBussiTypeUpgradePluginUtils.upgradeReceiptData(pProcessInfo, dbKey);
            if (upgradePurReceiptResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // Error info holds the log as it stood right after the utility returned false; the
                // finish line is still appended afterwards.
                result.setErrorInfo(pProcessInfo.toString());
            }
            pProcessInfo
                    .append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussinessTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            // Because the exception is rethrown, the result built here is not returned to the
            // caller on failure.
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }
}
