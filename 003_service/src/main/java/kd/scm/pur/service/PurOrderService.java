/*
 * Supplies purchase-order entry figures to receipt and return processing, and closes order entries
 * whose source entries were cancelled. Both collect methods call getData, differing only in the
 * entry field that filters rows and keys the result. getData derives return amounts from price,
 * tax price and return quantities, and converts them with an exchange rate fetched once per order
 * bill. cancelOrderUpdateStatus closes matching entries, closes an order whose entries are all
 * closed, and saves the loaded orders.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.pur.business.PurBillHelper;
import kd.scm.pur.business.PurOrderBillHelper;

/**
 * @Description: 采购相关接口实现类
 */
public class PurOrderService implements IPurOrderService {

    private static final Log LOG = LogFactory.getLog(PurOrderService.class);

    @Override
    public Map<String, Map<String, BigDecimal>> collectDataForReceiptAndReturn(Set<String> poEntryIds) {
        // Rows are matched and keyed by the purchase order entry id.
        QFilter filter = new QFilter("materialentry.poentryid", "in", poEntryIds);
        return getData(poEntryIds, filter, "poentryid");
    }

    @Override
    public Map<String, Map<String, BigDecimal>> getDataForReceiptAndReturn(Set<String> srcentryIds) {
        // Rows are matched and keyed by the source entry id.
        QFilter filter = new QFilter("materialentry.srcentryid", "in", srcentryIds);
        return getData(srcentryIds, filter, "srcentryid");
    }

    @Override
    public Map<Long, Boolean> verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        // Groups the selected rows into bill id to entry ids before the check is delegated.
        Map<Long, Collection<Long>> checkMap = PurBillHelper.assembleBillOfEntry(selectedRows);
        return PurOrderBillHelper.verifyCanSalOutStock(checkMap);
    }

    private Map<String, Map<String, BigDecimal>> getData(Set<String> entryIds, QFilter filter, String entryfields) {
        Map<String, Map<String, BigDecimal>> res = new HashMap<>();
        String selectFields = "id,loccurr.id,curr.id,org.id,materialentry.id,materialentry.pobillid,materialentry.poentryid,materialentry.srcentryid,"
                                + "materialentry.qty,materialentry.amount,materialentry.tax,materialentry.taxamount,"
                                + "materialentry.sumrecretqty,materialentry.suminstockretqty,"
                                + "materialentry.sumreceiptqty,materialentry.suminstockqty,"
                                + "materialentry.locamount,materialentry.loctax,materialentry.loctaxamount,"
                                + "materialentry.sumreceiptbaseqty,materialentry.suminstockbaseqty,materialentry.price,materialentry.taxprice,"
                                + "materialentry.sumrecretbaseqty,materialentry.suminstockretbaseqty";
        // Caches the rate per pobillid, so entries of the same order fetch the rate from the local
        // currency, the bill currency and the org only once.
        Map<String, BigDecimal> poBillIdExChangeRateMap = new HashMap<>(entryIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(PurInvoiceService.class.getName(), "pur_order",
                selectFields, new QFilter[]{ filter }, null);) {
            ds.forEach(row -> {
                // 计算收货退货、入库退货的金额、税额及本位币金额
                String poBillId = row.getString("materialentry.pobillid");
                BigDecimal exChangeRate = poBillIdExChangeRateMap.get(poBillId);
                if (exChangeRate == null) {
                    exChangeRate = ExchangeHelper.getExChangeRateByOrg(row.getLong("loccurr.id"), row.getLong("curr.id"), row.getLong("org.id"));
                    poBillIdExChangeRateMap.put(poBillId, exChangeRate);
                }
                // The key is the value of the chosen entry field. If two rows share a key, they
                // share one inner map and the later row's values overwrite the earlier ones.
                String rowEntryfields = row.getString("materialentry." + entryfields);
                res.putIfAbsent(rowEntryfields, new HashMap<>());
                Map<String, BigDecimal> rowMap = res.get(rowEntryfields);
                rowMap.put("qty", row.getBigDecimal("materialentry.qty"));
                // 收货退货数量
                BigDecimal sumrecretqty = row.getBigDecimal("materialentry.sumrecretqty");
                rowMap.put("sumrecretqty", sumrecretqty);
                // 收货退货基本单位数量
                rowMap.put("sumrecretbaseqty", row.getBigDecimal("materialentry.sumrecretbaseqty"));
                // 入库退货数量
                BigDecimal suminstockretqty = row.getBigDecimal("materialentry.suminstockretqty");
                rowMap.put("suminstockretqty", suminstockretqty);
                // 入库退货基本单位数量
                rowMap.put("suminstockretbaseqty", row.getBigDecimal("materialentry.suminstockretbaseqty"));
                // 收货退货含税金额=含税价 * 收货退货数量
                BigDecimal sumrecrettaxamount = row.getBigDecimal("materialentry.taxprice").multiply(sumrecretqty);
                rowMap.put("sumrecrettaxamount", sumrecrettaxamount);
                // Amount uses price and tax amount uses tax price, and the tax is their
                // difference. For example, price 10, tax price 11.3 and return quantity 2 give a
                // tax amount of 22.6, an amount of 20 and a tax of 2.6.
                BigDecimal sumrecretamount = row.getBigDecimal("materialentry.price").multiply(sumrecretqty);
                rowMap.put("sumrecretamount", sumrecretamount);
                // 收货退货税额=含税金额-金额
                rowMap.put("sumrecrettax", sumrecrettaxamount.subtract(sumrecretamount));
                // Local figures multiply by the cached rate; with rate 7 the example above gives
                // 140, 18.2 and 158.2.
                rowMap.put("sumrecretlocamount", sumrecretamount.multiply(exChangeRate));
                rowMap.put("sumrecretloctax", sumrecrettaxamount.subtract(sumrecretamount).multiply(exChangeRate));
                rowMap.put("sumrecretloctaxamount", sumrecrettaxamount.multiply(exChangeRate));

                // Stock returns use the same formulas with suminstockretqty in place of the
                // receipt return quantity.
                BigDecimal suminstockrettaxamount = row.getBigDecimal("materialentry.taxprice").multiply(suminstockretqty);
                rowMap.put("suminstockrettaxamount", suminstockrettaxamount);
                BigDecimal suminstockretamount = row.getBigDecimal("materialentry.price").multiply(suminstockretqty);
                rowMap.put("suminstockretamount", suminstockretamount);
                // 入库退货税额=含税金额-金额
                rowMap.put("suminstockrettax", suminstockrettaxamount.subtract(suminstockretamount));
                rowMap.put("suminstockretlocamount", suminstockretamount.multiply(exChangeRate));
                rowMap.put("suminstockretloctax", suminstockrettaxamount.subtract(suminstockretamount).multiply(exChangeRate));
                rowMap.put("suminstockretloctaxamount", suminstockrettaxamount.multiply(exChangeRate));
            });
        }
        return res;
    }

	@Override
	public void cancelOrderUpdateStatus(Collection<String> srcEntryIds) {

        // An order is loaded if any of its entries matches; all of its material entries come back,
        // including those that do not match.
        DynamicObject[] orders = BusinessDataServiceHelper.load("pur_order",
                "materialentry.rowlogstatus,materialentry.rowcloser,materialentry.rowclosedate,"
                        + "materialentry.srcentryid,materialentry.entrystatus,billstatus,cfmstatus",
                new QFilter[]{new QFilter("materialentry.srcentryid", QCP.in, srcEntryIds)});
        Long userId = null;
        // When reading the current user throws, the closer falls back to id 1 and the exception is
        // logged as a warning.
        try {
            userId = RequestContext.get().getCurrUserId();
        } catch (RuntimeException runtimeException) {
            userId = 1L;
            LOG.warn(runtimeException);
        }
        // One timestamp is taken, so every row closed in this call gets the same close date.
        Date now = TimeServiceHelper.now();
        for (DynamicObject bill : orders) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : entryCol) {
                // Rows already at "B" are left alone, so they keep their earlier closer and close
                // date.
                if (srcEntryIds.contains(row.getString("srcentryid")) && !"B".equals(row.getString("entrystatus"))) {
                    row.set("entrystatus", "B");
                    row.set("rowcloser", userId);
                    row.set("rowclosedate", now);
                }
            }
        }

        // The second pass runs after every row is updated. An order closes only when all its
        // entries, including ones outside srcEntryIds, are "B"; an order with no entries also
        // counts as all closed.
        for (DynamicObject bill : orders) {
            DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
            boolean isAllCancel = true;
            for (DynamicObject row : entryCol) {
                if (!"B".equals(row.getString("entrystatus"))) {
                    isAllCancel = false;
                    break;
                }
            }
            if (isAllCancel) {
                // 行关闭状态和单据状态保持一致
                bill.set("billstatus", BillStatusEnum.CLOSED.getVal());
                // The confirmation status is cleared together with setting the bill to closed.
                bill.set("cfmstatus", "");
            }
        }
        // All loaded orders are saved, including those where nothing changed.
        SRMStoreDataTraceHelper.saveStoreData(orders);
    
	}
}
