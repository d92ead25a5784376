/*
 * Upgrade step for the business type and line type history data of purchase inbound bills. It runs
 * only when ApiConfigUtil reports the CQ SCM configuration, and otherwise succeeds at once with a
 * skip message. LineTypeBussiTypeUpgradePluginUtils appends its progress to the shared log, and
 * its boolean result sets the success flag of the returned result.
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

public class PurInstockLineTypeBussiTypeUpgradePluginImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurInstockLineTypeBussiTypeUpgradePluginImpl.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Without that configuration the step returns success with only the skip message, and
            // no inbound data is touched.
            if (!ApiConfigUtil.hasCQScmConfig() ) {
                result.setSuccess(Boolean.TRUE);
                result.setLog(pProcessInfo.append(ResManager.loadKDString("只升级星瀚，EAS和星空不升级。",
                        "PurLineTypeBussiTypeUpgradePlugin_5", "scm-pur-opplugin"
                )).toString());
                return result;
            }
            pProcessInfo.append(ResManager.loadKDString("采购入库:", "PurLineTypeBussiTypeUpgradePlugin_8",
                    "scm-pur-opplugin", new Object[0]));
            pProcessInfo.append(ResManager.loadKDString("开始执行业务类型/行类型历史数据升级。",
                    "PurLineTypeBussiTypeUpgradePlugin_1","scm-pur-opplugin", new Object[0]));
            // The header is stored in the result before the upgrade, so the log is not empty if
            // the helper throws.
            result.setLog(pProcessInfo.toString());

            // A false result marks the step failed and copies the log into the error info, but the
            // step still returns normally with the closing message.
            boolean upgradePurInstockResult = LineTypeBussiTypeUpgradePluginUtils.upgradeInstockData(pProcessInfo, dbKey);
            if (upgradePurInstockResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。",
                    "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-opplugin"
            )).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(Boolean.FALSE);
            // Any exception becomes a KDBizException carrying the collected log plus the message,
            // which aborts the upgrade.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
