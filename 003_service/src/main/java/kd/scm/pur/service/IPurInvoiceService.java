/*
 * Declares invoice services: building public reimbursement bills from purchase invoices, writing
 * invoices back after such a bill is deleted, and updating e-commerce invoices.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.ConvertOperationResult;

/**
 * @Description: 发票业务服务接口
 */
public interface IPurInvoiceService {

    ConvertOperationResult generatePublicReimburseBill(List<Long> purInvoiceIds);

    void writeBackPurInvAfterDelErPublicReimburse(String erBillno);

    void updateEcInvoice(Map<String, Object> markIdMap);
}
