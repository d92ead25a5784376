package kd.scm.pur.business.suppliercoll;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 外部供应商收集：供应商审核后，为供应商生成收集数据。
 * Records: entity pur_suppliercoll (the project's pur_ naming) with supplier, number, name,
 * bizpartner, org (the supplier's createorg), status "A" (待收集) and the caller's custom
 * parameters as further fields. A supplier that already has a record gets no second one.
 */
public class PurSupplierCollInitiateHelper {

    private static final String SUPPLIER_COLL = "pur_suppliercoll";

    /**
     * 插入外部供应商收集数据，returns {"success": true, "ids": the new records' ids}.
     */
    public static Object insertExternalSupplierCollByEvent(Collection<Long> supplierIds, Map<String, String> customParamMap) {
        List<Object> ids = new ArrayList<>();
        List<Object> existing = new ArrayList<>();
        QueryServiceHelper.query(SUPPLIER_COLL, "supplier", new QFilter[]{new QFilter("supplier", "in", supplierIds)})
                .forEach(row -> existing.add(row.getLong("supplier")));
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,number,name,bizpartner,createorg",
                new QFilter[]{new QFilter("id", "in", supplierIds)});
        List<DynamicObject> colls = new ArrayList<>();
        for (DynamicObject supplier : suppliers) {
            if (existing.contains(supplier.getLong("id"))) {
                continue;
            }
            DynamicObject coll = BusinessDataServiceHelper.newDynamicObject(SUPPLIER_COLL);
            coll.set("supplier_id", supplier.getPkValue());
            coll.set("number", supplier.getString("number"));
            coll.set("name", supplier.getString("name"));
            coll.set("bizpartner", supplier.get("bizpartner"));
            coll.set("org", supplier.get("createorg"));
            coll.set("status", "A");
            customParamMap.forEach(coll::set);
            colls.add(coll);
        }
        SaveServiceHelper.save(colls.toArray(new DynamicObject[0]));
        colls.forEach(coll -> ids.add(coll.getPkValue()));
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", true);
        result.put("ids", ids);
        return result;
    }
}
