/*
 * Resolves purchasing services and upgrade plugins by short name: a fixed table maps each short
 * name to a fully qualified implementation class name, and lookups hand that class name to
 * TypesContainer.getOrRegisterSingletonInstance for the instance. The Class-based overload derives
 * the key from the class's simple name and funnels into the String overload, so both share one
 * lookup path and one error. The table is filled once during class initialization, before any
 * getService call can run, and the shown code only reads it afterwards.
 */
package kd.scm.pur.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Keys are short names, mostly interface simple names but some are implementation class simple
     * names; values are the fully qualified class names passed on to TypesContainer. Adding a
     * service means adding one entry here, and its key must equal the simple name callers use.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        // A later put with an existing key would silently replace the earlier class name, because
        // HashMap keeps only the last value per key.
        serviceMap.put("IPurBillService", "kd.scm.pur.service.PurBillService");
        serviceMap.put("ICallIscService", "kd.scm.pur.service.CallIscService");
        serviceMap.put("IBillGenericService", "kd.scm.pur.service.BillGenericService");
        serviceMap.put("PurSumTaxUpgradePlugin", "kd.scm.pur.opplugin.PurSumTaxUpgradePlugin");
        serviceMap.put("PurCheckInvStatusUpgradePlugin", "kd.scm.pur.opplugin.PurCheckInvStatusUpgradePlugin");
        serviceMap.put("PurOrderQtyUpgradePlugin", "kd.scm.pur.opplugin.PurOrderQtyUpgradePlugin");
        serviceMap.put("PurOrderRelateQtyUpgradePlugin", "kd.scm.pur.opplugin.PurOrderRelateQtyUpgradePlugin");
        serviceMap.put("OrderCloseService", "kd.scm.pur.service.kdtx.OrderCloseService");
        serviceMap.put("PurEntityUnAuditService", "kd.scm.pur.service.kdtx.PurEntityUnAuditService");
        serviceMap.put("RedReceiptInstockReturnBackService", "kd.scm.pur.service.kdtx.RedReceiptInstockReturnBackService");
        serviceMap.put("ICancelVerifyService", "kd.scm.pur.service.CancelVerifyService");
        serviceMap.put("IVerifyService", "kd.scm.pur.service.VerifyService");
        serviceMap.put("PurOrderLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurOrderLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurReceiptLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurReceiptLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurInstockLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurInstockLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurReturnLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurReturnLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurCheckLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurCheckLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurInvioceLineTypeBussiTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurInvioceLineTypeBussiTypeUpgradePluginImpl");
        serviceMap.put("PurInvioceEntryPayTypeUpgradePluginImpl", "kd.scm.pur.opplugin.upgrade.PurInvioceEntryPayTypeUpgradePluginImpl");
        serviceMap.put("PurSupEvatypeUpgradePlugin", "kd.scm.pur.opplugin.PurSupEvatypeUpgradePlugin");
        serviceMap.put("IPurInvoiceService", "kd.scm.pur.service.PurInvoiceService");
        serviceMap.put("IPurOrderService", "kd.scm.pur.service.PurOrderService");
        serviceMap.put("IPurIscSaveUpgradePlugin", "kd.scm.pur.opplugin.upgrade.PurIscSaveUpgradePluginImpl");
        serviceMap.put("IPurIminventoryService", "kd.scm.pur.service.PurIminventoryService");
        serviceMap.put("IPurDeliveryScheduleService", "kd.scm.pur.service.PurDeliveryScheduleService");
        serviceMap.put("IPurTrdConfigService", "kd.scm.pur.service.erp.PurTrdConfigService");
        serviceMap.put("IPurProblemNoticeService", "kd.scm.pur.service.PurProblemNoticeService");
        serviceMap.put("IPurMultiDataHandleService", "kd.scm.pur.service.PurMultiDataHandleService");
        serviceMap.put("IPurAcceptApplyToPuracceptbillService",
                "kd.scm.pur.service.autopush.PurAcceptApplyToPuracceptbillService");
        serviceMap.put("IPurDiscountTypeUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurDiscountTypeUpgradePluginImpl");
        serviceMap.put("IPurActCheckPriceOrAmountUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurActCheckPriceOrAmountUpgradePluginImpl");
        serviceMap.put("IPurStockListUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurStockListUpgradePluginImpl");
        serviceMap.put("IPurInvoiceCheckNoUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurInvoiceCheckNoUpgradePluginImpl");
        serviceMap.put("IPurInvoiceInvoiceTypeUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurInvoiceInvoiceTypeUpgradePluginImpl");
        serviceMap.put("PurSupOrdChangeEntryIdUpgradePluginImpl",
                "kd.scm.pur.opplugin.upgrade.PurSupOrdChangeEntryIdUpgradePluginImpl");
        serviceMap.put("MessageParamUpgradeImpl", "kd.scm.pur.opplugin.upgrade.MessageParamUpgradeImpl");
        serviceMap.put("IPurReceiptBillService", "kd.scm.pur.service.bill.PurReceiptBillService");
        serviceMap.put("IPurAvailableStockBasicQtyService",
                "kd.scm.pur.service.bill.PurAvailableStockBasicQtyService");
        serviceMap.put("IPurqualityrectificService", "kd.scm.pur.service.PurqualityrectificService");
        serviceMap.put("IPurSupplierJointControlService",
                "kd.scm.pur.service.PurSupplierJointControlService");
        serviceMap.put("IPurIsautoreceiveParamUpgradeImpl",
                "kd.scm.pur.opplugin.upgrade.PurIsautoreceiveParamUpgradeImpl");
        serviceMap.put("PurStockUnMatchDataUpdateService",
                "kd.scm.pur.service.kdtx.PurStockUnMatchDataUpdateService");
        
        // This key and IPurXOrderOmService both map to the same class name, so either name yields
        // the same class name for TypesContainer.
        serviceMap.put("PurXOrderOmService", "kd.scm.pur.service.PurXOrderOmService");
        serviceMap.put("IPurSalOutStockPushBillService", "kd.scm.pur.service.PurSalOutStockPushBillService");
        serviceMap.put("IPurXOrderOmService", "kd.scm.pur.service.PurXOrderOmService");
        

    }

    /**
     * 获取单例服务
     */
    public static <T> T getService(Class<T> clazz) {
        // The key is clazz.getSimpleName(), so getService(IPurBillService.class) looks up
        // "IPurBillService" and resolves kd.scm.pur.service.PurBillService. The package is
        // ignored, so any two types sharing a simple name resolve to the same entry. The cast is
        // unchecked: if the mapped class is not a T, the ClassCastException surfaces where the
        // caller uses the result, not here. A null clazz throws NullPointerException before any
        // lookup.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 获取单例服务
     *
     * @param serviceName Service的简称，只需要传对应的类名，例如 ：IPurBillService ...
     */

    public static Object getService(String serviceName) {
        // HashMap accepts a null key, so a null serviceName reaches the not-found branch instead
        // of throwing here.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The localized template is loaded by resource key ServiceFactory_0 from
            // scm-pur-servicehelper, and %s is filled with the requested name; a null name is
            // formatted as "null".
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
                    "ServiceFactory_0", "scm-pur-servicehelper", new Object[0]), serviceName));
        }
        // Only names present in the table reach this call; creating the instance and reusing it
        // across calls are left to TypesContainer.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
