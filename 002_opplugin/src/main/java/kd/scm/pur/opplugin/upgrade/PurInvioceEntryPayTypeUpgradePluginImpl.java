/*
 * Finds invoice entry rows in T_PUR_INVOICENTRY2_A whose entry-pay flag is '1' but whose pay type
 * is null or a single space, and sets their pay type to "1" through batched updates.
 * beforeExecuteSqlWithResult is the upgrade entry point. It builds a log in a StringBuilder, calls
 * upgradeInvioceData with the same builder so the row count lands in that log, then reports the
 * outcome on an UpgradeResult. upgradeInvioceData first reads every matching id into memory, then
 * updates them in pages of PAGE_SIZE via updateEntryPayTypeData. Any exception becomes a
 * KDBizException carrying the accumulated log.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 开票单分录付款类型历史数据升级：为付款类型为空的分录按页批量设置付款类型
 */
public class PurInvioceEntryPayTypeUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurCheckLineTypeBussiTypeUpgradePluginImpl.class);
    /**
     * Ids per batch update; also the initial capacity of each parameter list.
     */
    private static final int PAGE_SIZE = 500;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            pProcessInfo.append(
                    ResManager.loadKDString("开票单:", "PurLineTypeBussiTypeUpgradePlugin_11", "scm-pur-opplugin", new Object[0]));
            pProcessInfo.append(ResManager.loadKDString("开始执行下游单据类型历史数据升级。", "PurInvioceEntryPayTypeUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]));
            result.setLog(pProcessInfo.toString());
            // The builder is shared, so the utility's total-count line is appended between the
            // start and finish messages.
            boolean upgradePurInvoiceResult = upgradeInvioceData(pProcessInfo, dbKey);
            // upgradeInvioceData returns true whenever it completes normally; failures arrive as
            // exceptions and are handled in the catch below.
            if (upgradePurInvoiceResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());

            }

            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            // The failure is rethrown rather than returned, so the caller sees an exception whose
            // message holds everything logged up to that point.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    public static boolean upgradeInvioceData(StringBuilder pProcessInfo, String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        // Descending id order fixes the order in which the pages are updated.
        String sqlAll = "select tpa.fentryid from T_PUR_INVOICENTRY2_A tpa where tpa.fisentrypay='1' and (fentrypaytype is null or fentrypaytype=' ') order by tpa.fentryid  desc";
        try (DataSet dataSet = DB.queryDataSet("LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData", dbRoute, sqlAll, null)) {
            // All ids are collected before any update runs, so the updates cannot change the rows
            // still being read.
            List<Object> idList = new ArrayList<>();
            dataSet.forEach(row -> {
                idList.add(row.getLong("fentryid"));
            });
            pProcessInfo.append(
                    ResManager.loadKDString("获取总数据量", "LineTypeBussiTypeUpgradePluginUtils_1", "scm-pur-opplugin", new Object[0])).append(idList.size()).append("\n");
            // Ceiling division: 1201 ids give 2 full pages plus 1 for the remainder of 201, so 3
            // pages; zero ids give 0 pages and no updates.
            int pageNum = idList.size() / PAGE_SIZE;
            if (idList.size() % PAGE_SIZE != 0) {
                pageNum++;
            }
            for (int i = 0; i < pageNum; i++) {
                List<Object> pageData;
                // The last page is cut at the list end: for 1201 ids, page index 2 covers indices
                // 1000 to 1200.
                if ((i + 1) * PAGE_SIZE > idList.size()) {
                    pageData = idList.subList(i * PAGE_SIZE, idList.size());
                } else {
                    pageData = idList.subList(i * PAGE_SIZE, (i + 1) * PAGE_SIZE);
                }
                if (!pageData.isEmpty()) {
                    List<Object[]> params = new ArrayList<>(PAGE_SIZE);
                    for (Object id : pageData) {
                        // Array order must match the placeholders: pay type "1" first, entry id
                        // second.
                        params.add(new Object[]{"1", id});
                    }
                    if (params != null && !params.isEmpty()) {
                        // 修改付款类型
                        updateEntryPayTypeData(dbRoute, params, "T_PUR_INVOICENTRY2_A");
                    }
                }
            }
        }
        return true;
    }

    private static void updateEntryPayTypeData(DBRoute dbRoute, List<Object[]> params, String tableName) {
        // The table name is concatenated into the SQL text, while value and id are bound from each
        // parameter array, one execution per array.
        DB.executeBatch(dbRoute, "update " + tableName + " set fentrypaytype = ? where fentryid = ?", params);
    }

}
