package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pur.business.bean.PushApBillResp;

/**
 * 采购发票推应付. An invoice (pur_invoice, rows entryentity1) is pushed to a payable bill
 * (ap_finapbill) when it is audited (billstatus C), confirmed (cfmstatus B) and every row has an
 * order (pobillid1) and no payment bill yet (isentrypay). The pushed rows are then marked as
 * PurInvoiceRelateErpublicReimburse reads them: isentrypay "1", entrypaytype "1" (payable),
 * entrypaybillno the payable bill number.
 */
public class PurInvoiceHelper {
    private static final String PROJECT = "scm-pur-common";
    private static final String AP_BILL = "ap_finapbill";

    /** "" when every invoice may be pushed, else each refused invoice's number and reasons. */
    public static String checkPurInvoiceData(DynamicObject[] invoices) {
        StringBuilder message = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            List<String> reasons = new ArrayList<>();
            if (!"C".equals(invoice.getString("billstatus"))) {
                reasons.add(ResManager.loadKDString("单据未审核", "PurInvoiceHelper_0", PROJECT));
            }
            if (!"B".equals(invoice.getString("cfmstatus"))) {
                reasons.add(ResManager.loadKDString("单据未确认", "PurInvoiceHelper_1", PROJECT));
            }
            int seq = 0;
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                seq++;
                if (row.getBoolean("isentrypay")) {
                    reasons.add(ResManager.loadKDString("第{0}行已生成付款单据", "PurInvoiceHelper_2", PROJECT, seq));
                } else if (row.getString("pobillid1").isEmpty()) {
                    reasons.add(ResManager.loadKDString("第{0}行没有采购订单", "PurInvoiceHelper_3", PROJECT, seq));
                }
            }
            if (!reasons.isEmpty()) {
                message.append(invoice.getString("billno")).append("：").append(String.join("；", reasons)).append("。\n");
            }
        }
        return message.toString();
    }

    /** One answer per invoice: a pushable invoice gets its payable bill made and stored. */
    public static List<PushApBillResp> batchPushApBill(DynamicObject[] invoices) {
        List<PushApBillResp> results = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            PushApBillResp result = new PushApBillResp();
            result.setBillId(invoice.getPkValue());
            results.add(result);
            String check = checkPurInvoiceData(new DynamicObject[]{invoice});
            if (!check.isEmpty()) {
                result.setMessage(check);
                continue;
            }
            ConvertOperationResult pushed = ConvertServiceHelper.pushAndSave(new PushArgs("pur_invoice", AP_BILL,
                    Collections.singletonList(new ListSelectedRow(invoice.getPkValue()))));
            if (!pushed.isSuccess() || pushed.getTargetBillIds().isEmpty()) {
                result.setMessage(invoice.getString("billno") + "：" + pushed.getMessage() + "\n");
                continue;
            }
            for (DynamicObject apBill : BusinessDataServiceHelper.load(pushed.getTargetBillIds().toArray(),
                    EntityMetadataCache.getDataEntityType(AP_BILL))) {
                result.getBillnoSet().add(apBill.getString("billno"));
            }
            String apBillnos = String.join(",", result.getBillnoSet());
            for (DynamicObject row : invoice.getDynamicObjectCollection("entryentity1")) {
                row.set("isentrypay", "1");
                row.set("entrypaytype", "1");
                row.set("entrypaybillno", apBillnos);
            }
            SaveServiceHelper.save(new DynamicObject[]{invoice});
            result.setIsPushSuccess(true);
        }
        return results;
    }
}
