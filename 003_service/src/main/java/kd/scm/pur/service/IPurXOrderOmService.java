/*
 * Declares the change-order steps driven by OM bills: updating purchase-order change status after
 * a save or delete, creating change orders, and activating purchase orders.
 */
package kd.scm.pur.service;

import java.util.List;
import java.util.Map;

/**
 * OM相关变更操作接口：each method answers {"success": null} or {"fail": message}.
 */
public interface IPurXOrderOmService {

    Map<String, String> updatePurOrderChangeStatusAfterSave(List<String> omIds);

    Map<String, String> updatePurOrderChangeStatusAfterDelete(List<String> omIds);

    Map<String, String> createPurXOrder(Map<Long, List<Map<String, Object>>> omXOrders);

    Map<String, String> activePurOrder(List<String> omIds);
}
