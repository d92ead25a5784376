package kd.scm.pur.common.ecinvoice.service.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.EmalStatus;
import kd.scm.common.enums.PurEcInvoiceEnum;
import kd.scm.common.helper.apiconnector.api.ApiResult;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmInfo;
import kd.scm.pur.common.ecinvoice.beans.EcConfirmRecParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitParam;
import kd.scm.pur.common.ecinvoice.beans.EcInvSubmitResult;
import kd.scm.pur.common.ecinvoice.beans.EcInvoiceInfo;

import net.sf.json.JSONObject;

/**
 * @description 电商平台开票通用实现类：the part of invoicing that every platform shares; a platform
 * overrides what differs. Data read:
 * the invoice form (title, address, phone), its report rows (orderid, amount, tax, taxamount);
 * the platform orders (entity pbd_order_ + platform: orderid, or number for JD, markid,
 * invoicestate, invoiceresult); the mall orders (mal_order: ecorder, the platform order's pk); the
 * purchase orders made from them (pur_order: materialentry.srcbillid = the mall order,
 * materialentry.poentryid); the invoice signings (pur_invoice: entryentity1.poentryid1,
 * invoicestate).
 */
public class GenericEcInvoiceService {

    private static final Log log = LogFactory.getLog(GenericEcInvoiceService.class.getName());

    private final String platform;

    public GenericEcInvoiceService() {
        this(null);
    }

    public GenericEcInvoiceService(String platform) {
        this.platform = platform;
    }

    /**
     * @description 封装开票申请：title, receiving address and phone from the form, the orders of the
     * report rows, and a new mark id that ties the platform's invoice back to these orders.
     */
    public EcInvSubmitParam packageEcSubmitParam(IDataModel model, DynamicObjectCollection reportDyoCol) {
        EcInvSubmitParam ecInvSubmitParam = new EcInvSubmitParam();
        ecInvSubmitParam.setMarkId(DBServiceHelper.genStringId());
        ecInvSubmitParam.setTitle(text(model.getValue("title")));
        ecInvSubmitParam.setBillToAddress(text(model.getValue("address")));
        ecInvSubmitParam.setBillToContact(text(model.getValue("phone")));
        List<String> orderIds = new ArrayList<>(reportDyoCol.size());
        for (DynamicObject row : reportDyoCol) {
            orderIds.add(row.getString("orderid"));
        }
        ecInvSubmitParam.setOrderIds(orderIds);
        return ecInvSubmitParam;
    }

    /**
     * @description 解析开票结果：the platform sets success and state; here only the mark id is kept.
     */
    protected EcInvSubmitResult parseResult(EcInvSubmitParam ecInvSubmitParam, Map<String, Map<String, Object>> res) {
        EcInvSubmitResult ecInvSubmitResult = new EcInvSubmitResult();
        ecInvSubmitResult.setMarkId(ecInvSubmitParam.getMarkId());
        return ecInvSubmitResult;
    }

    /** 开票金额（含税） */
    protected BigDecimal getInvoiceAmount(DynamicObjectCollection reportDyoCol) {
        return sum(reportDyoCol, "taxamount");
    }

    /** 不含税金额 */
    protected BigDecimal getAmount(DynamicObjectCollection reportDyoCol) {
        return sum(reportDyoCol, "amount");
    }

    /** 税额 */
    protected BigDecimal getTax(DynamicObjectCollection reportDyoCol) {
        return sum(reportDyoCol, "tax");
    }

    /** 长地址编码拆分为省、市、区(、镇)，an empty code gives no level. */
    protected String[] getEcAddress(String longNumber) {
        return longNumber == null || longNumber.isEmpty() ? new String[0] : longNumber.split("_");
    }

    protected String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public String getEcOrderEntityKey() {
        return "pbd_order_" + getPlatform();
    }

    public String getPlatform() {
        return platform;
    }

    /**
     * @description 封装数据-同步后置：code, number, date and amounts of the synced invoice; it counts as
     * issued once its electronic file is there, else it is still being handled.
     */
    public EcInvoiceInfo packageEcInvoiceInfo(EcInvoiceInfo ecInvoiceInfo, JSONObject invoiceJo, Map<String, EmalStatus> emalStatusMap) {
        String invoiceNumber = invoiceJo.optString("invoiceNumber");
        ecInvoiceInfo.setMarkId(invoiceJo.optString("markId"));
        ecInvoiceInfo.setInvoiceCode(invoiceJo.optString("invoiceCode"));
        ecInvoiceInfo.setInvoiceNumber(invoiceNumber);
        ecInvoiceInfo.setInvoiceDate(invoiceJo.optString("invoiceDate"));
        ecInvoiceInfo.setInvoiceAmount(new BigDecimal(invoiceJo.optString("invoiceAmount", "0")));
        ecInvoiceInfo.setInvoiceTax(new BigDecimal(invoiceJo.optString("invoiceTax", "0")));
        ecInvoiceInfo.setInvoiceState(emalStatusMap != null && emalStatusMap.containsKey(invoiceNumber)
                ? PurEcInvoiceEnum.INVOICESUCCESS.getVal() : PurEcInvoiceEnum.HANDLING.getVal());
        return ecInvoiceInfo;
    }

    /**
     * @description 确认收货：a platform without receipt confirmation answers null.
     */
    protected ApiResult<List<EcConfirmInfo>> doConfirmRec(EcConfirmRecParam ecConfirmRecParam) {
        return null;
    }

    /**
     * @description 确认收货后置：shows the orders whose confirmation failed, or that all were confirmed.
     */
    protected void afterDoConfirmRec(ApiResult<List<EcConfirmInfo>> apiResult, IFormView view) {
        if (apiResult == null) {
            return;
        }
        if (apiResult.getResult() == null || apiResult.getResult().isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("确认收货成功。", "GenericEcInvoiceService_0", "scm-pur-common", new Object[0]));
            return;
        }
        StringBuilder message = new StringBuilder();
        for (EcConfirmInfo ecConfirmInfo : apiResult.getResult()) {
            message.append(ResManager.loadKDString("订单{0}确认收货失败：{1}", "GenericEcInvoiceService_1", "scm-pur-common",
                    ecConfirmInfo.getChildOrderId(), ecConfirmInfo.getErrorMsg())).append('\n');
        }
        view.showTipNotification(message.toString());
    }

    /**
     * @description 查询商城订单：the mall orders made from these platform orders.
     */
    public DynamicObjectCollection queryMalOrder(List<Long> ecOrderPks) {
        return QueryServiceHelper.query("mal_order", "id,billno,ecorder",
                new QFilter[]{new QFilter("ecorder", QCP.in, ecOrderPks)});
    }

    /**
     * @description 查询采购订单：the purchase order rows made from these mall orders.
     */
    public DynamicObjectCollection queryPurOrder(DynamicObjectCollection malOrderCol) {
        Set<Object> malOrderIds = new HashSet<>(malOrderCol.size());
        for (DynamicObject malOrder : malOrderCol) {
            malOrderIds.add(malOrder.get("id"));
        }
        return QueryServiceHelper.query("pur_order", "id,billno,materialentry.poentryid",
                new QFilter[]{new QFilter("materialentry.srcbillid", QCP.in, malOrderIds)});
    }

    /**
     * @description 开票完成后更新：the platform orders with these child order numbers, and the
     * invoice signings of the purchase orders made from them, are marked invoiced.
     */
    public void updatePurInvoiceAndEcOrder(Set<String> ecChildOrderIds) {
        DynamicObject[] ecOrders = BusinessDataServiceHelper.load(getEcOrderEntityKey(), "id,invoicestate,invoiceresult",
                new QFilter[]{new QFilter("orderid", QCP.in, ecChildOrderIds).or(new QFilter("number", QCP.in, ecChildOrderIds))});
        log.info("@@updatePurInvoiceAndEcOrder.ecOrders:" + ecOrders.length);
        if (ecOrders.length == 0) {
            return;
        }
        List<Long> ecOrderPks = new ArrayList<>(ecOrders.length);
        for (DynamicObject ecOrder : ecOrders) {
            ecOrderPks.add(ecOrder.getLong("id"));
            ecOrder.set("invoicestate", PurEcInvoiceEnum.INVOICESUCCESS.getVal());
            ecOrder.set("invoiceresult", "");
        }
        SRMStoreDataTraceHelper.saveStoreData(ecOrders);
        Set<String> poEntryIds = new HashSet<>();
        for (DynamicObject purOrderRow : queryPurOrder(queryMalOrder(ecOrderPks))) {
            poEntryIds.add(purOrderRow.getString("materialentry.poentryid"));
        }
        DynamicObject[] purInvoices = BusinessDataServiceHelper.load("pur_invoice", "id,invoicestate",
                new QFilter[]{new QFilter("entryentity1.poentryid1", QCP.in, poEntryIds)});
        for (DynamicObject purInvoice : purInvoices) {
            purInvoice.set("invoicestate", PurEcInvoiceEnum.INVOICESUCCESS.getVal());
        }
        SRMStoreDataTraceHelper.saveStoreData(purInvoices);
    }

    private static BigDecimal sum(DynamicObjectCollection rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
