/*
 * Upgrade step that asks DataUpgradePluginUtils to upgrade discount type data for the given
 * database key, covering data from 24 months back. It returns the progress log at warning level
 * and fails the upgrade by rethrowing on any exception.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.common.util.DateUtil;
import kd.scm.pur.common.upgrade.DataUpgradePluginUtils;

public class PurDiscountTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurDiscountTypeUpgradePluginImpl.class);
    private static final int PAGE_SIZE = 2000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // Data older than 24 months before now is not included in the upgrade.
            Date beginDate = DateUtil.getPreviousSomeMonth(new Date(), 24);
            DataUpgradePluginUtils.upgradeDiscounttype(dbKey, pProcessInfo, beginDate);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。",
                    "PurDiscountTypeUpgradePluginImpl_1", "scm-pur-opplugin"
            )).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(Boolean.FALSE);
            // The collected log plus the exception message is rethrown as KDBizException, so the
            // upgrade stops instead of returning a failed result.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
