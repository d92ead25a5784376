package kd.scm.pur.common.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 业务类型/行类型历史数据升级：业务类型、行类型为空的单据行填入默认值，按页批量更新。
 * <p>
 * Tables and columns (the files name T_PUR_CHECK, T_PUR_CHECKENTRY2 and T_PUR_INVOICENTRY2_A; the
 * rest follow their T_PUR_&lt;bill&gt; / fid / fentryid naming): the business type is the header
 * column fbusinesstypeid of T_PUR_ORDER, T_PUR_RECEIPT (receipts and receipt returns),
 * T_PUR_INSTOCK, T_PUR_RETURN, T_PUR_CHECK and T_PUR_INVOICE; the line type is the entry column
 * flinetypeid of T_PUR_ORDERENTRY, T_PUR_RECEIPTENTRY, T_PUR_INSTOCKENTRY, T_PUR_RETURNENTRY,
 * T_PUR_CHECKENTRY2 and T_PUR_INVOICENTRY2. An empty id is null or 0. The defaults are the rows of
 * T_BD_BIZTYPE and T_BD_LINETYPE marked fisdefault = '1'; without both nothing changes and the
 * methods answer false.
 */
public class LineTypeBussiTypeUpgradePluginUtils {
    private static final int PAGE_SIZE = 500;

    public static boolean upgradeOrderData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradeOrderData", "T_PUR_ORDER", "T_PUR_ORDERENTRY");
    }

    public static boolean upgradeReceiptData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradeReceiptData", "T_PUR_RECEIPT", "T_PUR_RECEIPTENTRY");
    }

    public static boolean upgradeInstockData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradeInstockData", "T_PUR_INSTOCK", "T_PUR_INSTOCKENTRY");
    }

    public static boolean upgradePurReturnData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradePurReturnData", "T_PUR_RETURN", "T_PUR_RETURNENTRY");
    }

    public static boolean upgradeCheckData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradeCheckData", "T_PUR_CHECK", "T_PUR_CHECKENTRY2");
    }

    public static boolean upgradeInvioceData(StringBuilder pProcessInfo, String dbKey) {
        return upgrade(pProcessInfo, dbKey, "upgradeInvioceData", "T_PUR_INVOICE", "T_PUR_INVOICENTRY2");
    }

    private static boolean upgrade(StringBuilder pProcessInfo, String dbKey, String method, String headTable, String entryTable) {
        DBRoute dbRoute = new DBRoute(dbKey);
        String algoKey = "LineTypeBussiTypeUpgradePluginUtils." + method;
        Long bizTypeId = defaultId(algoKey, dbRoute, "T_BD_BIZTYPE");
        Long lineTypeId = defaultId(algoKey, dbRoute, "T_BD_LINETYPE");
        if (bizTypeId == null || lineTypeId == null) {
            pProcessInfo.append(ResManager.loadKDString("未找到默认业务类型或行类型。", "LineTypeBussiTypeUpgradePluginUtils_2", "scm-pur-opplugin", new Object[0]));
            return false;
        }
        fillEmpty(pProcessInfo, algoKey, dbRoute, headTable, "fid", "fbusinesstypeid", bizTypeId);
        fillEmpty(pProcessInfo, algoKey, dbRoute, entryTable, "fentryid", "flinetypeid", lineTypeId);
        return true;
    }

    private static Long defaultId(String algoKey, DBRoute dbRoute, String table) {
        try (DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, "select fid from " + table + " where fisdefault = ? order by fid", new Object[]{"1"})) {
            return dataSet.hasNext() ? dataSet.next().getLong("fid") : null;
        }
    }

    private static void fillEmpty(StringBuilder pProcessInfo, String algoKey, DBRoute dbRoute, String table, String pk, String column, Long value) {
        String sqlAll = "select " + pk + " from " + table + " where " + column + " is null or " + column + " = ? order by " + pk + " desc";
        String sqlUpdate = "update " + table + " set " + column + " = ? where " + pk + " = ?";
        update(pProcessInfo, algoKey, dbRoute, sqlAll, new Object[]{0L}, sqlUpdate, PAGE_SIZE, row -> new Object[]{value, row.getLong(pk)});
    }

    /**
     * The upgrade template: reads the rows to change, appends their count to the progress and
     * updates them in batches of pageSize, one parameter array per row. Table and column names
     * joined into the SQL are fixed names only.
     */
    static void update(StringBuilder pProcessInfo, String algoKey, DBRoute dbRoute, String sqlAll, Object[] params,
                       String sqlUpdate, int pageSize, Function<Row, Object[]> toParam) {
        List<Object[]> paramList = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(algoKey, dbRoute, sqlAll, params)) {
            dataSet.forEach(row -> paramList.add(toParam.apply(row)));
        }
        pProcessInfo.append(ResManager.loadKDString("获取总数据量", "LineTypeBussiTypeUpgradePluginUtils_1", "scm-pur-opplugin", new Object[0]))
                .append(paramList.size()).append("\n");
        for (int from = 0; from < paramList.size(); from += pageSize) {
            DB.executeBatch(dbRoute, sqlUpdate, paramList.subList(from, Math.min(from + pageSize, paramList.size())));
        }
    }
}
