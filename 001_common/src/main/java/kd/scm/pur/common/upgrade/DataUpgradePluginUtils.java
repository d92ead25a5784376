package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.db.DBRoute;

/**
 * 旧数据升级：补齐历史单据上新增字段的值，按页批量更新。
 * <p>
 * Tables and columns (assumed, in the T_PUR_&lt;bill&gt; / fid / fentryid naming of the given SQL;
 * a bill's date is its header column fbizdate; empty text is null or ' ', an empty id null or 0):
 * <ul>
 * <li>actual check price/amount: T_PUR_CHECKENTRY2 factchecktaxprice and factchecktaxamount take
 * the row's ftaxprice and ftaxamount where factchecktaxamount is null (dated by T_PUR_CHECK);</li>
 * <li>discount type: fdiscounttype of T_PUR_ORDERENTRY (T_PUR_ORDER) and T_PUR_CHECKENTRY2
 * (T_PUR_CHECK): "A" (rate) where fdctrate is not 0, else "B" (amount per unit) where fdctamount
 * is not 0, else "NULL" (none);</li>
 * <li>invoice check no: fcheckno of the invoice rows T_PUR_INVOICENTRY2 (dated by T_PUR_INVOICE)
 * takes the fbillno of the check bill T_PUR_CHECK the row was made from (fsrcbillid);</li>
 * <li>invoice type: finvtypeid of the invoice detail rows T_PUR_INVOICENTRY takes the type of
 * their invoice, T_PUR_INVOICE finvtypeid;</li>
 * <li>purchase list org: forgid of T_PUR_STOCKLIST takes its purchase org fpurorgid.</li>
 * </ul>
 */
public class DataUpgradePluginUtils {
    private static final int PAGE_SIZE = 2000;

    public static void upgradeActcheckpriceOrAmount(String dbKey, StringBuilder pProcessInfo, Date beginDate) {
        LineTypeBussiTypeUpgradePluginUtils.update(pProcessInfo, "DataUpgradePluginUtils.upgradeActcheckpriceOrAmount", new DBRoute(dbKey),
                "select e.fentryid, e.ftaxprice, e.ftaxamount from T_PUR_CHECKENTRY2 e inner join T_PUR_CHECK h on e.fid = h.fid"
                        + " where h.fbizdate >= ? and e.factchecktaxamount is null",
                new Object[]{beginDate},
                "update T_PUR_CHECKENTRY2 set factchecktaxprice = ?, factchecktaxamount = ? where fentryid = ?", PAGE_SIZE,
                row -> new Object[]{row.getBigDecimal("ftaxprice"), row.getBigDecimal("ftaxamount"), row.getLong("fentryid")});
    }

    public static void upgradeDiscounttype(String dbKey, StringBuilder pProcessInfo, Date beginDate) {
        String[][] tables = {{"T_PUR_ORDER", "T_PUR_ORDERENTRY"}, {"T_PUR_CHECK", "T_PUR_CHECKENTRY2"}};
        for (String[] table : tables) {
            LineTypeBussiTypeUpgradePluginUtils.update(pProcessInfo, "DataUpgradePluginUtils.upgradeDiscounttype", new DBRoute(dbKey),
                    "select e.fentryid, e.fdctrate, e.fdctamount from " + table[1] + " e inner join " + table[0] + " h on e.fid = h.fid"
                            + " where h.fbizdate >= ? and (e.fdiscounttype is null or e.fdiscounttype = ?)",
                    new Object[]{beginDate, " "},
                    "update " + table[1] + " set fdiscounttype = ? where fentryid = ?", PAGE_SIZE,
                    row -> new Object[]{discountType(row), row.getLong("fentryid")});
        }
    }

    private static String discountType(Row row) {
        if (notZero(row.getBigDecimal("fdctrate"))) {
            return "A";
        }
        return notZero(row.getBigDecimal("fdctamount")) ? "B" : "NULL";
    }

    private static boolean notZero(BigDecimal value) {
        return value != null && value.signum() != 0;
    }

    public static void updateInvoiceCheckNo(String dbKey, StringBuilder pProcessInfo, Date beginDate) {
        LineTypeBussiTypeUpgradePluginUtils.update(pProcessInfo, "DataUpgradePluginUtils.updateInvoiceCheckNo", new DBRoute(dbKey),
                "select e.fentryid, c.fbillno from T_PUR_INVOICENTRY2 e inner join T_PUR_INVOICE h on e.fid = h.fid"
                        + " inner join T_PUR_CHECK c on c.fid = e.fsrcbillid where h.fbizdate >= ? and (e.fcheckno is null or e.fcheckno = ?)",
                new Object[]{beginDate, " "},
                "update T_PUR_INVOICENTRY2 set fcheckno = ? where fentryid = ?", PAGE_SIZE,
                row -> new Object[]{row.getString("fbillno"), row.getLong("fentryid")});
    }

    public static void updateInvoiceInvoiceType(String dbKey, StringBuilder pProcessInfo) {
        LineTypeBussiTypeUpgradePluginUtils.update(pProcessInfo, "DataUpgradePluginUtils.updateInvoiceInvoiceType", new DBRoute(dbKey),
                "select e.fentryid, h.finvtypeid from T_PUR_INVOICENTRY e inner join T_PUR_INVOICE h on e.fid = h.fid"
                        + " where (e.finvtypeid is null or e.finvtypeid = ?) and h.finvtypeid <> ?",
                new Object[]{0L, 0L},
                "update T_PUR_INVOICENTRY set finvtypeid = ? where fentryid = ?", PAGE_SIZE,
                row -> new Object[]{row.getLong("finvtypeid"), row.getLong("fentryid")});
    }

    public static void upgradePurStockOrg(String dbKey, StringBuilder pProcessInfo) {
        LineTypeBussiTypeUpgradePluginUtils.update(pProcessInfo, "DataUpgradePluginUtils.upgradePurStockOrg", new DBRoute(dbKey),
                "select fid, fpurorgid from T_PUR_STOCKLIST where (forgid is null or forgid = ?) and fpurorgid <> ?",
                new Object[]{0L, 0L},
                "update T_PUR_STOCKLIST set forgid = ? where fid = ?", PAGE_SIZE,
                row -> new Object[]{row.getLong("fpurorgid"), row.getLong("fid")});
    }
}
