/*
 * Upgrade step that rewrites purchase order change bills whose forigin is '1' so they point at the
 * source ids stored on the order entries they reference. It reads the change header ids, then
 * their entries' fpoentryid values, then the matching t_pur_orderentry_a rows, and builds a header
 * pair and an entry pair from each row. Header fpobillid values are batch-updated first, page by
 * page, and only then the entries' fpoentryid values, because the header update finds its rows
 * through the entry values that the second pass replaces. beforeExecuteSqlWithResult wraps this in
 * an UpgradeResult and turns any exception into a KDBizException.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PurSupOrdChangeEntryIdUpgradePluginImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurSupOrdChangeEntryIdUpgradePluginImpl.class);

    /**
     * Maximum number of parameter pairs per executeBatch call; both update passes slice their
     * lists into pages of this size.
     */
    private static int PAGE_SIZE = 5000;

    /**
     * 升级之前
     *
     * @param ver         版本
     * @param iteration   迭代
     * @param dbKey       库路由
     * @param sqlFileName sql文件。
     * @return {@link UpgradeResult}
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver,
                                                    String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行订单变更单分录id升级。", "PurSupOrdChangeEntryIdUpgradePluginImpl_0", "scm-pur-opplugin", new Object[0]));
            // pProcessInfo collects progress text, such as the count of entries to update, and
            // becomes the error info when the upgrade reports failure.
            boolean upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("执行订单变更单分录id结束。","PurSupOrdChangeEntryIdUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]));
            return result;
        } catch (Exception e) {
            // The error info is the progress text gathered so far followed by the exception
            // message, and the same text is rethrown as a KDBizException, so the caller gets the
            // exception rather than this result.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("执行订单变更单分录id升级异常。","PurSupOrdChangeEntryIdUpgradePluginImpl_2", "scm-pur-opplugin", new Object[0]);
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }

    }

    /**
     * 将订单变更单的订单id及订单分录id更新为订单分录上记录的来源id
     *
     * @param dbKey        库路由
     * @param pProcessInfo 处理信息
     * @return 是否成功
     */
    private boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // The batch updates run on the route built from dbKey, while the three reads below go to
        // the fixed "pur" route.
        DBRoute dbRoute = new DBRoute(dbKey);
        // 查询 forigin 为 1 的订单变更单id
        String ordChangeSql = "select fid from t_pur_ordchange_a where forigin = '1'";
        List<String> ordChangeIds = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(PurSupOrdChangeEntryIdUpgradePluginImpl.class.getName(), DBRoute.of("pur"), ordChangeSql)) {
            for (Row row : dataSet) {
                ordChangeIds.add(row.getString("fid"));
            }
        }
        // When no change bill has forigin '1' there is nothing to rewrite, and this counts as
        // success.
        if (ordChangeIds.isEmpty()) {
            return true;
        }
        // 通过上述查询单据id链表查询订单变更单内分录id信息
        StringBuilder ordChangeEntrySql = new StringBuilder("select fpoentryid from t_pur_ordchangentry_a where fid in (");
        // splice sql
        spliceSql(ordChangeEntrySql, ordChangeIds);
        List<String> ordEntryIds = new ArrayList<>();

        // All ids are inlined into one IN clause as bare values; the read side is not paged.
        try (DataSet dataSet = DB.queryDataSet(PurSupOrdChangeEntryIdUpgradePluginImpl.class.getName(), DBRoute.of("pur"), ordChangeEntrySql.toString())) {
            for (Row row : dataSet) {
                ordEntryIds.add(row.getString("fpoentryid"));
            }
        }
        if (ordEntryIds.isEmpty()) {
            return true;
        }
        // Each order entry row adds one pair to each list, so headParams and entryParams always
        // have the same size and order; the size * 2 is only an initial capacity.
        List<Object[]> entryParams = new ArrayList<>(ordEntryIds.size() * 2);
        List<Object[]> headParams = new ArrayList<>(ordEntryIds.size() * 2);
        // 通过上述查询单据分录id链表查询订单内分录id信息
        StringBuilder orderEntrySql = new StringBuilder("select fid,fentryid,fpobillid,fpoentryid from t_pur_orderentry_a where fentryid in (");
        // splice sql
        spliceSql(orderEntrySql, ordEntryIds);
        try (DataSet dataSet = DB.queryDataSet(PurSupOrdChangeEntryIdUpgradePluginImpl.class.getName(), DBRoute.of("pur"), orderEntrySql.toString());) {
            for (Row row : dataSet) {
                Object[] entryParam = new Object[2];
                // An entry pair is (new value, current value): the order entry's fpoentryid is
                // written, and its fentryid is what the change entry currently holds in its
                // fpoentryid.
                entryParam[0] = row.getString("fpoentryid");
                entryParam[1] = row.getString("fentryid");
                entryParams.add(entryParam);
                Object[] headParam = new Object[2];
                // A header pair is (order's fpobillid, order's fentryid); the second value locates
                // the change header through its entry.
                headParam[0] = row.getString("fpobillid");
                headParam[1] = row.getString("fentryid");
                headParams.add(headParam);
            }
        }
        // Ceiling division, for example 12001 pairs give 12001 / 5000 = 2 with remainder 1, so 3
        // pages; one count serves both lists because they are the same size.
        int pageCount = entryParams.size() / PAGE_SIZE;
        if ((entryParams.size() % PAGE_SIZE) != 0) {
            pageCount++;
        }
        pProcessInfo.append(ResManager.loadKDString("获取需更新分录总量：{0}","PurSupOrdChangeEntryIdUpgradePluginImpl_3", "scm-pur-opplugin", new Object[]{entryParams.size()}));
        /**
         * 更新订单变更单内订单id字段
         */
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Object[]> headParamsSubList;
            // The last page is cut at the list end: for 12001 pairs, page 2 covers indexes 10000
            // to 12001 instead of 10000 to 15000.
            if (((pageIndex + 1) * PAGE_SIZE) > headParams.size()) {
                headParamsSubList = headParams.subList(pageIndex * PAGE_SIZE, headParams.size());
            } else {
                headParamsSubList = headParams.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
            }
            if (!headParamsSubList.isEmpty()) {
                // This pass must finish before the entry pass below, because its subquery matches
                // change entries whose fpoentryid still equals the order's fentryid; once those
                // are rewritten the headers would no longer be found.
                updateOrdChangeOrderId(dbRoute, headParamsSubList);
            }
        }
        /**
         * 更新订单变更单内分录id字段
         */
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Object[]> entryParamsSubList;
            if (((pageIndex + 1) * PAGE_SIZE) > entryParams.size()) {
                entryParamsSubList = entryParams.subList(pageIndex * PAGE_SIZE, entryParams.size());
            } else {
                entryParamsSubList = entryParams.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
            }
            if (!entryParamsSubList.isEmpty()){
                // Moves each change entry's fpoentryid from the order's fentryid to the order
                // entry's fpoentryid.
                updateOrdChangeOrderEntryId(dbRoute, entryParamsSubList);
            }
        }
        return true;
    }

    /**
     * 拼sql
     * @param sql
     * @param ids
     */
    private void spliceSql(StringBuilder sql, List<String> ids) {
        // Appends the ids as a comma-separated list and closes the IN clause; blank ids are
        // skipped, and a blank last id leaves a trailing comma that the check below removes, for
        // example [1, 2, blank] first gives "1,2," and ends as "1,2)", while [1, blank, 3] gives
        // "1,3)".
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            if (StringUtils.isNotBlank(id)){
                sql.append(id);
                if (!(i == (ids.size() - 1))) {
                    sql.append(",");
                }
            }
        }
        if (sql.toString().endsWith(",")) {
            sql.setLength(sql.length() -1);
        }
        sql.append(")");
    }

    /**
     * 更新订单变更单订单id
     * @param dbRoute
     * @param headParamsSubList
     */
    private void updateOrdChangeOrderId(DBRoute dbRoute, List<Object[]> headParamsSubList) {
        // Each pair sets fpobillid on every change header that owns an entry whose fpoentryid
        // equals the pair's second value.
        String updateSql = "update t_pur_ordchange_a set fpobillid = ? where fid in (select fid from t_pur_ordchangentry_a where fpoentryid = ?)";
        DB.executeBatch(dbRoute, updateSql, headParamsSubList);
    }

    /**
     * 更新订单变更单分录id
     * @param dbRoute
     * @param entryParamsSubList
     */
    private void updateOrdChangeOrderEntryId(DBRoute dbRoute, List<Object[]> entryParamsSubList) {
        // Rows are matched by the old value, so every change entry holding that fpoentryid
        // receives the new one.
        String updateSql = "update t_pur_ordchangentry_a set fpoentryid = ? where fpoentryid = ?";
        DB.executeBatch(dbRoute, updateSql, entryParamsSubList);
    }

}
