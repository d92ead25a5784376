/*
 * Upgrade entry point for purchase order line type / business type history, gated on
 * ApiConfigUtil.hasCQScmConfig(). When enabled it logs a labelled start message and delegates to
 * LineTypeBussiTypeUpgradePluginUtils.upgradeOrderData with the shared StringBuilder. It then
 * records success or failure plus the closing message on the UpgradeResult. Any exception is
 * rethrown as KDBizException with the log so far.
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
 * 协同采购订单业务类型/行类型历史数据升级
 */
public class PurOrderLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurOrderLineTypeBussiTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // When the configuration is absent the upgrade is a no-op reported as success, and
            // this return skips the label and the utility call.
            if (!ApiConfigUtil.hasCQScmConfig()) {
                result.setSuccess(true);
                pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussiTypeUpgradePlugin_5", "scm-pur-opplugin", new Object[0]));
                result.setLog(pProcessInfo.toString());
                return result;
            }

            pProcessInfo
                    .append(ResManager.loadKDString("协同采购订单:", "PurLineTypeBussiTypeUpgradePlugin_6", "scm-pur-opplugin", new Object[0]));

            pProcessInfo.append(
                    ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。", "PurLineTypeBussiTypeUpgradePlugin_1", "scm-pur-opplugin", new Object[0]));
            // Logged before the utility runs so the start message survives if the utility fails;
            // it is replaced afterwards.
            result.setLog(pProcessInfo.toString());
            boolean upgradePurOrderResult = LineTypeBussiTypeUpgradePluginUtils.upgradeOrderData(pProcessInfo, dbKey);
            if (upgradePurOrderResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // A false return does not stop the run: the error info snapshot is taken before
                // the finish message is appended.
                result.setErrorInfo(pProcessInfo.toString());
            }
            pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        // Reached only on the normal path, because the catch always throws.
        return result;
    }
}
