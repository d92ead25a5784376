/*
 * Reacts to business events, and for an audit of bd_supplier records, turns the event's business
 * keys into supplier ids and inserts external supplier collection data for them through
 * PurSupplierCollInitiateHelper.
 */
package kd.scm.pur.opplugin.event;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;

/**
 * EventPlugin - 采购供应商类
 * 供应商审核后，生成外部供应商收集数据
 */
public final class PurSupplierCollEventPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PurSupplierCollEventPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        try {
            if(evt instanceof EntityEvent) {
                EntityEvent event = (EntityEvent) evt;
                String entityNumber = event.getEntityNumber();
                String operation = event.getOperation();
                // Only an EntityEvent for entity "bd_supplier" with operation "audit" is handled;
                // every other event falls through to return its event id.
                if("bd_supplier".equals(entityNumber) && "audit".equals(operation)) {
                    // 获取id集合
                    List<String> businesskeys = event.getBusinesskeys();
                    // Keys are parsed as longs into a set, so duplicate keys collapse to one id,
                    // and a non-numeric key throws and is caught below.
                    Collection<Long> supplierIds = new HashSet<>(businesskeys.size());
                    businesskeys.forEach(row -> supplierIds.add(Long.parseLong(row)));
                    Map<String, String> customParamMap = new HashMap<>(16);
                    // 插入外部供应商收集数据
                    return PurSupplierCollInitiateHelper.insertExternalSupplierCollByEvent(supplierIds, customParamMap);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller gets the event id back instead of
            // an exception.
            logger.error("PurSupplierCollEventPlugin." + e.getMessage(), e);
        }
        // Returned for unmatched events and after failures; a handled event instead returns the
        // helper's result.
        return evt.getEventId();
    }
    
}
