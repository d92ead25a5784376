/*
 * Fills a supplier contact reference on each bill with the first enabled admin supplier user of
 * the bill's business partner. The partner is taken from the bill's bizpartner, else from its
 * supplier's bizpartner, else from a cache-loaded copy of that supplier when the loaded reference
 * lacks it. Bills are keyed by id, so bills still at id 0 get one from a pre-generated batch
 * before the lookup. The property argument names the reference field and property_id its id field;
 * the method returns early when no bill has a partner, no admin user is found or no user loads.
 */
package kd.scm.pur.opplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * @Description 单据供应商联系人信息工具类
 */
public class PurSupplierContacterUtils {

    public static void setSupplierContacter(ExtendedDataEntity[] entities, String property,String property_id){
        // Maps bill id to business partner id; only bills with a resolved partner are put in it.
        Map<Long, Long> billIdofBizpartnerMap = new HashMap<>(entities.length);
        DynamicProperty supplierlinkPro = null;
        // One global id per entity, indexed like entities, used only for bills whose id is still
        // 0.
        long[] genGlobalLongIds = DB.genGlobalLongIds(entities.length);
        //收集未带商务伙伴的供应商id
        List<Object> supplierIds = new ArrayList<>(8);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            //商务伙伴
            DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
            if (bizpartner == null) {
                DynamicObject supplier = dataEntity.getDynamicObject("supplier");
                if (supplier != null) {
                    bizpartner = supplier.getDynamicObject("bizpartner");
                    if (bizpartner == null) {
                        // Only suppliers whose loaded reference lacks a partner are collected, so
                        // their full data can be fetched in one cache call.
                        supplierIds.add(supplier.getPkValue());
                    }
                }
            }
        }
        Map<Object, DynamicObject> suppliersFromCache = null;
        if (!CollectionUtils.isEmpty(supplierIds)) {
            suppliersFromCache = BusinessDataServiceHelper.loadFromCache(supplierIds.toArray(), "bd_supplier");
        }
        for (int i = 0; i < entities.length; i++) {
            DynamicObject dataEntity = entities[i].getDataEntity();
            // The property metadata is read once, from the first entity's type, and used for all
            // entities.
            if (i == 0 && supplierlinkPro == null) {
                supplierlinkPro = dataEntity.getDynamicObjectType().getProperty(property);
            }
            Long bizpartnerid = getBizpartnerid(dataEntity, suppliersFromCache);
            if (bizpartnerid != null) {
                long id = dataEntity.getLong("id");
                // A bill with id 0 is given genGlobalLongIds[i], so it can be a map key here and
                // be matched again in the final loop.
                if (id == 0) {
                    dataEntity.set("id", genGlobalLongIds[i]);
                }
                billIdofBizpartnerMap.put(dataEntity.getLong("id"), bizpartnerid);
            }
        }
        if (CollectionUtils.isEmpty(billIdofBizpartnerMap)) {
            return;
        }
        if (supplierlinkPro == null) {
            return;
        }
        // Admin users are looked up once for the distinct partner ids.
        Map<Long, List<Long>> adminSupUserId = BizPartnerUtil.getEnableAdminSupplierUserIdsMapByBizPartner(new HashSet<>(billIdofBizpartnerMap.values()));
        Map<Long, Long> supUserIdByBizpartner = new HashMap<>(8);
        for (Map.Entry<Long, List<Long>> entry : adminSupUserId.entrySet()) {
            List<Long> value = entry.getValue();
            if (!CollectionUtils.isEmpty(value)) {
                // When a partner has several admin users, the first one in the returned list
                // becomes the contact.
                supUserIdByBizpartner.put(entry.getKey(), value.get(0));
            }
        }
        if (CollectionUtils.isEmpty(supUserIdByBizpartner)) {
            return;
        }
        //查询供应商用户清单
        Map<Object, DynamicObject> supUsers = BusinessDataServiceHelper.loadFromCache(supUserIdByBizpartner.values().toArray(), ((BasedataProp) supplierlinkPro).getDynamicComplexPropertyType());
        if (CollectionUtils.isEmpty(supUsers)) {
            return;
        }
        //设置供应商联系人
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dataEntity = entity.getDataEntity();
            Long bizpartnerid = billIdofBizpartnerMap.get(dataEntity.getLong("id"));
            if (bizpartnerid != null) {
                Long propertyId = supUserIdByBizpartner.get(bizpartnerid);
                if (propertyId != null) {
                    DynamicObject supUser = supUsers.get(propertyId);
                    if (supUser != null) {
                        // The id field and the reference field are set together so they point at
                        // the same user.
                        dataEntity.set(property_id, propertyId);
                        dataEntity.set(property, supUser);
                    }
                }
            }
        }
    }

    /**
     * Resolves the partner in order from the bill's bizpartner, the supplier reference's
     * bizpartner, then the cached supplier's bizpartner, and returns null when none is found or
     * when the supplier, the cache map or the cache entry is missing.
     */
    private static Long getBizpartnerid(DynamicObject dataEntity, Map<Object, DynamicObject> suppliersFromCache) {
        Long bizpartnerid = null;
        DynamicObject bizpartner = dataEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            bizpartnerid = bizpartner.getLong("id");
        } else {
            //供应商
            DynamicObject supplier = dataEntity.getDynamicObject("supplier");
            if (supplier == null) {
                return bizpartnerid;
            }
            bizpartner = supplier.getDynamicObject("bizpartner");
            if (bizpartner != null) {
                bizpartnerid = bizpartner.getLong("id");
            } else {
                if (suppliersFromCache == null){
                    return bizpartnerid;
                }
                DynamicObject supplierDy = suppliersFromCache.get(supplier.getPkValue());
                if (supplierDy == null){
                    return bizpartnerid;
                }
                bizpartner = supplierDy.getDynamicObject("bizpartner");
                if (bizpartner != null) {
                    bizpartnerid = bizpartner.getLong("id");
                }
            }
        }
        return bizpartnerid;
    }
}
