/*
 * Declares purchase-order services: receipt and return totals keyed by order entry id or source
 * entry id, whether selected rows may go to sales-out stock, and status updates when orders are
 * cancelled.
 */
package kd.scm.pur.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * @Description: 采购订单相关接口
 */
public interface IPurOrderService {

    Map<String, Map<String, BigDecimal>> collectDataForReceiptAndReturn(Set<String> poEntryIds);

    Map<String, Map<String, BigDecimal>> getDataForReceiptAndReturn(Set<String> srcentryIds);

    Map<Long, Boolean> verifyCanSalOutStock(List<ListSelectedRow> selectedRows);

    void cancelOrderUpdateStatus(Collection<String> srcEntryIds);
}
