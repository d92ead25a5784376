/*
 * Runs the invoice line type / business type history upgrade only when
 * ApiConfigUtil.hasCQScmConfig() is true, delegating to
 * LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData. It shares one StringBuilder with that
 * utility, so its progress lines sit between the start and finish messages in the result log. Any
 * exception becomes a KDBizException carrying that log.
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

public class PurInvioceLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurCheckLineTypeBussiTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            // Without that configuration nothing is touched and the upgrade is reported as
            // successful, with only a skip message in the log.
            if (!ApiConfigUtil.hasCQScmConfig()) {
                result.setSuccess(true);
                pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussiTypeUpgradePlugin_5", "scm-pur-opplugin", new Object[0]));
                result.setLog(pProcessInfo.toString());
                return result;
            }

            pProcessInfo.append(ResManager.loadKDString("开票单:", "PurLineTypeBussiTypeUpgradePlugin_11", "scm-pur-opplugin", new Object[0]));
            pProcessInfo.append(ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。", "PurLineTypeBussiTypeUpgradePlugin_1", "scm-pur-opplugin", new Object[0]));
            // Set now so the start message is logged even if the utility call fails; it is
            // overwritten at the end.
            result.setLog(pProcessInfo.toString());
            boolean upgradePurInvoiceResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData(pProcessInfo, dbKey);
            if (upgradePurInvoiceResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // On a false result the error info is the log up to this point, and the finish
                // message is still appended afterwards.
                result.setErrorInfo(pProcessInfo.toString());
            }

            pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
            return result;
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            // The exception propagates, so on failure the result built here is never returned.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
