/*
 * Upgrade entry point for inbound-return line type / business type history, run only when
 * ApiConfigUtil.hasCQScmConfig() is true. It shares one StringBuilder with
 * LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData. The log therefore reads: label, start
 * message, whatever the utility appends, then the finish message. The utility's boolean sets
 * success, and exceptions are rethrown as KDBizException with the log as message.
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
 * 入库退货业务类型/行类型历史数据升级
 */
public class PurReturnLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurReturnLineTypeBussiTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Without the configuration this is a successful no-op with only the skip message
            // logged.
            if (!ApiConfigUtil.hasCQScmConfig()) {
                result.setSuccess(true);
                pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。", "PurLineTypeBussinessTypeUpgradePlugin_5", "scm-pur-opplugin", new Object[0]));
                result.setLog(pProcessInfo.toString());
                return result;
            }

            pProcessInfo.append(ResManager.loadKDString("入库退货:", "PurLineTypeBussiTypeUpgradePlugin_9", "scm-pur-opplugin", new Object[0]));

            pProcessInfo.append(
                    ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。", "PurLineTypeBussiTypeUpgradePlugin_1", "scm-pur-opplugin", new Object[0]));
            // Logged early so that a failure inside the utility still leaves the start message in
            // the result.
            result.setLog(pProcessInfo.toString());
            boolean upgradePurReturnResult = LineTypeBussiTypeUpgradePluginUtils.upgradePurReturnData(pProcessInfo, dbKey);
            if (upgradePurReturnResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // The error info is the log before the finish message; the finish message is still
                // appended below.
                result.setErrorInfo(pProcessInfo.toString());
            }
            pProcessInfo
                    .append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussinessTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
        // Only the normal path reaches this return, because the catch always throws.
        return result;
    }
}
