/*
 * Tests the upgrade plugins in two ways. Some run job files and read each shown query back with
 * column. Others reset Host, build tables with DB.execute and call the plugin through upgrade. The
 * checks cover written values, the progress log, failure reporting and the recorded calls.
 */
package kd.scm.pur.opplugin.upgrade;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Json;
import host.Runner;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pur.opplugin.JobOutput;
import kd.scm.pur.opplugin.PurSumTaxUpgradePlugin;

class UpgradeJobsTest {

    private static Map<String, Object> job(String file) throws Exception {
        return Runner.runFile("src/test/resources/jobs/" + file);
    }

    /** The values of a column of the n-th shown query, as plain text. */
    private static List<String> column(Map<String, Object> out, int query, String column) {
        List<String> values = new ArrayList<>();
        // Takes the sql map's values in iteration order and picks the query-th list of row maps.
        // Decimals have trailing zeros stripped and are printed plainly, so 15.0000000000 reads as
        // 15. Everything else goes through String.valueOf, so a null cell reads as the text null.
        for (Object row : (List<?>) new ArrayList<>(((Map<?, ?>) out.get("sql")).values()).get(query)) {
            Object v = ((Map<?, ?>) row).get(column);
            values.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return values;
    }

    private static Object result(Map<String, Object> out, String name) {
        return ((Map<?, ?>) out.get("result")).get(name);
    }

    private static Object query(String sql) {
        // Returns the first column of the first row. The data set is closed by try-with-resources.
        try (DataSet dataSet = DB.queryDataSet("test", null, sql)) {
            return dataSet.next().get(0);
        }
    }

    private static UpgradeResult upgrade(IUpgradeService plugin) {
        // Every direct upgrade test calls the plugin with these same version, app and script
        // arguments.
        return plugin.beforeExecuteSqlWithResult("1.0", "1", "pur", "upgrade.sql");
    }

    @Test
    void sumTaxSetsTheHeaderTaxToTheEntrySum() throws Exception {
        Map<String, Object> out = job("sum-tax.json");
        assertEquals(true, result(out, "success"));
        // Each of the three bills' header tax equals the sum of its entry taxes.
        assertEquals(asList("15", "3", "7"), column(out, 0, "FSUMTAX"));
    }

    @Test
    void messageParamSavesTheParameterOnce() throws Exception {
        Map<String, Object> out = job("message-param.json");
        // The first parameter keeps a and gains issendoldmsg, while the empty one stays {}. One
        // recorded call shows the parameter was saved once.
        assertEquals(asList("{\"a\":1,\"issendoldmsg\":true}", "{}"), column(out, 0, "FDATA"));
        assertEquals(1, ((List<?>) out.get("calls")).size());
        // without a parameter record for the platform save, the stored text is edited: {} takes the key alone
        JSONObject fallback = JobOutput.job("message-param.json");
        // Dropping settings removes the parameter record, and the second statement's data becomes
        // {}, so the text edit applies to empty JSON.
        fallback.remove("settings");
        fallback.getJSONArray("sql").set(1, fallback.getJSONArray("sql").getString(1).replace("{\"a\":1}", "{}"));
        assertEquals("{\"issendoldmsg\":true}", column(Runner.run(fallback), 0, "FDATA").get(0));
    }

    @Test
    void actCheckFillsEmptyRowsInTheWindow() throws Exception {
        Map<String, Object> out = job("act-check-price-amount.json");
        // The first two rows get price and amount filled (amount is ten times price, e.g. 2.5
        // gives 25). The third row stays null.
        assertEquals(asList("2", "2.5", "null"), column(out, 0, "FACTCHECKTAXPRICE"));
        assertEquals(asList("20", "25", "null"), column(out, 0, "FACTCHECKTAXAMOUNT"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"check-line-bizz-type.json", "instock-line-bizz-type.json", "invoice-line-bizz-type.json",
            "order-line-bizz-type.json", "receipt-line-bizz-type.json", "return-line-bizz-type.json"})
    void lineTypeBussiTypeFillsTheDefaults(String file) throws Exception {
        // All six line type jobs must yield the same business types (502, 502, 501) and line types
        // (601, 602).
        Map<String, Object> out = job(file);
        assertEquals(true, result(out, "success"));
        assertEquals(asList("502", "502", "501"), column(out, 0, "FBUSINESSTYPEID"));
        assertEquals(asList("601", "602"), column(out, 1, "FLINETYPEID"));
    }

    @Test
    void discountTypeFollowsRateOrAmount() throws Exception {
        Map<String, Object> out = job("discount-type.json");
        // NULL in capitals is a stored string, while the lowercase null is a real SQL null turned
        // into text by column. The second query gives one B.
        assertEquals(asList("A", "B", "NULL", "B", "null"), column(out, 0, "FDISCOUNTTYPE"));
        assertEquals(asList("B"), column(out, 1, "FDISCOUNTTYPE"));
    }

    @Test
    void entryPayTypeFillsEmptyEntryPayRows() throws Exception {
        assertEquals(asList("1", "1", "2", "null"), column(job("invoice-entry-pay-type.json"), 0, "FENTRYPAYTYPE"));
    }

    @Test
    void invoiceCheckNoTakesTheCheckBillNumber() throws Exception {
        assertEquals(asList("CK-5", "CK-X", "null"), column(job("invoice-check-no.json"), 0, "FCHECKNO"));
    }

    @Test
    void invoiceTypeTakesTheInvoiceType() throws Exception {
        assertEquals(asList("701", "701", "702", "null"), column(job("invoice-invoice-type.json"), 0, "FINVTYPEID"));
    }

    @Test
    void stockListTakesThePurchaseOrg() throws Exception {
        assertEquals(asList("100", "100", "200", "null"), column(job("stock-list-org.json"), 0, "FORGID"));
    }

    @Test
    void supOrdChangeTakesTheSourceIds() throws Exception {
        Map<String, Object> out = job("sup-ord-change-entry-id.json");
        // Order bill ids come from the first query and entry ids from the second.
        assertEquals(asList("800", "900"), column(out, 0, "FPOBILLID"));
        assertEquals(asList("8001", "9002"), column(out, 1, "FPOENTRYID"));
    }

    @Test
    void sumTaxSumsPerBillOnEveryPageAndAbortsWithTheProgress() {
        Host.reset();
        // Builds 450 bills, each with a null-tax entry and an entry whose tax equals the bill id.
        // The null adds nothing, so bill 7 must get 7; the count query then finds no bill whose
        // sum differs from its id, across every page.
        DB.execute(null, "create table T_PUR_CHECK (fid bigint primary key, fsumtax decimal(23,10))");
        DB.execute(null, "create table T_PUR_CHECKENTRY2 (fentryid bigint primary key, fid bigint, ftax decimal(23,10))");
        DB.execute(null, "insert into T_PUR_CHECK select x, 0 from system_range(1, 450)");
        DB.execute(null, "insert into T_PUR_CHECKENTRY2 select x * 10 + 1, x, null from system_range(1, 450)");
        DB.execute(null, "insert into T_PUR_CHECKENTRY2 select x * 10 + 2, x, x from system_range(1, 450)");
        // The progress log starts with the total row count, 450.
        assertTrue(upgrade(new PurSumTaxUpgradePlugin()).getLog().startsWith("获取总数据量。450\n"));
        assertEquals(0L, query("select count(*) from T_PUR_CHECK where fsumtax is null or fsumtax <> fid"));

        DB.execute(null, "drop table T_PUR_CHECKENTRY2");
        // With the entry table gone, the run throws a KDBizException. Its message carries the
        // progress so far, starting with the same count line.
        KDBizException error = assertThrows(KDBizException.class, () -> upgrade(new PurSumTaxUpgradePlugin()));
        assertTrue(error.getMessage().startsWith("获取总数据量。450\n"));
    }

    @Test
    void lineTypeWithoutDefaultsFailsWithTheProgressAndChangesNothing() {
        Host.reset();
        // The cqscm flag must be on, or the line type plugins return at once.
        Host.settings().put("apiconfig.cqscm", true);
        // Only a non-default business type 501 exists and there are no line types, so no defaults
        // are found. The error text is expected as the result, and the log is that text followed
        // by the closing text.
        DB.execute(null, "create table T_BD_BIZTYPE (fid bigint, fisdefault char(1))");
        DB.execute(null, "create table T_BD_LINETYPE (fid bigint, fisdefault char(1))");
        DB.execute(null, "insert into T_BD_BIZTYPE values (501, '0')");
        UpgradeResult result = upgrade(new PurOrderLineTypeBussiTypeUpgradePluginImpl());
        assertFalse(result.isSuccess());
        assertEquals("协同采购订单:开始执行业务类型/行类型历史数据升级。未找到默认业务类型或行类型。", result.getErrorInfo());
        assertEquals(result.getErrorInfo() + "旧数据升级完毕。", result.getLog());
    }

    @Test
    void lineTypeJobsDoNothingWithoutTheCqScmConfig() {
        Host.reset();
        // With the flag unset, every one of the six plugins succeeds and records no call.
        for (IUpgradeService plugin : asList(new PurOrderLineTypeBussiTypeUpgradePluginImpl(), new PurReceiptLineTypeBussiTypeUpgradePluginImpl(),
                new PurInstockLineTypeBussiTypeUpgradePluginImpl(), new PurReturnLineTypeBussiTypeUpgradePluginImpl(),
                new PurCheckLineTypeBussiTypeUpgradePluginImpl(), new PurInvioceLineTypeBussiTypeUpgradePluginImpl())) {
            // No table exists, so any read would throw.
            assertTrue(upgrade(plugin).isSuccess());
        }
        assertTrue(Host.calls().isEmpty());
    }

    @Test
    void messageParamNeedsDataFallsBackToTheTableAndRunsOnce() {
        Host.reset();
        Host.save(Json.toBill("bos_org", JSON.parseObject("{id:1}")));
        DB.execute(null, "create table T_BAS_SYSPARAMETER (fid bigint, forgid bigint, fparamid varchar(36), fviewtypeid varchar(36), fdata varchar(2000))");
        DB.execute(null, "insert into T_BAS_SYSPARAMETER values (1001, 1, '03MIT72ROKNP', '15', '{\"a\": 1}')");
        // Stores organisation 1 with one parameter row and creates the six business tables empty.
        // With all tables empty, the first run leaves the data as it was.
        for (String table : new String[]{"t_pur_order", "t_mal_order", "t_pur_auditorg", "t_src_project", "T_PUR_COMPARE", "T_PUR_BIDBILL"}) {
            DB.execute(null, "create table " + table + " (fid bigint)");
        }
        upgrade(new MessageParamUpgradeImpl());
        assertEquals("{\"a\": 1}", query("select fdata from T_BAS_SYSPARAMETER"));

        // Without the app's parameter record the service fails and the row is edited directly.
        DB.execute(null, "insert into T_PUR_BIDBILL values (1)");
        upgrade(new MessageParamUpgradeImpl());
        // The key is appended to the stored text. The third run changes nothing and adds only one
        // call, so the key is not added twice.
        assertEquals("{\"a\": 1,\"issendoldmsg\":true}", query("select fdata from T_BAS_SYSPARAMETER"));
        assertEquals(3, Host.calls().size());
        upgrade(new MessageParamUpgradeImpl());
        assertEquals("{\"a\": 1,\"issendoldmsg\":true}", query("select fdata from T_BAS_SYSPARAMETER"));
        assertEquals(4, Host.calls().size());
    }
}
