/*
 * Runs the organization data upgrade for purchase stock lists through
 * DataUpgradePluginUtils.upgradePurStockOrg. It shares a StringBuilder with the utility so its
 * messages precede the closing message in the result log, and exceptions are rethrown as
 * KDBizException.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;

/**
 * 采购清单组织数据升级
 */
public class PurStockListUpgradePluginImpl implements IUpgradeService {

    /**
     * 升级方法入参
     *
     * @param ver              初始化升级插件的版本
     * @param iteration        初始化升级插件的迭代
     * @param dbKey            升级数据的数据中心id
     * @param sqlFileName      升级脚本文件名
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 升级的结果，包含升级成功的标识，以及升级的日志记录
        UpgradeResult result = new UpgradeResult();
        // The "warning" level is set before any work, whatever the outcome.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Runs for dbKey without any configuration check.
            DataUpgradePluginUtils.upgradePurStockOrg(dbKey, pProcessInfo);
            pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurStockListUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
            return result;
        } catch (Exception e) {
            // On failure the exception text is appended after whatever the utility logged, and
            // that whole text becomes the KDBizException message.
            pProcessInfo.append(e.getMessage());
            result.setErrorInfo(pProcessInfo.toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
