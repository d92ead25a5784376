package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the outside library's business-partner helpers. A supplier's partner is the
 * bizpartner of its bd_supplier record. Supplier users are bos_user records with bizpartner,
 * isadmin and enable (the files name no supplier-user entity; bos_user is the project's user).
 */
public class BizPartnerUtil {

    public static DynamicObject getBizPartnerBySupplier(long supplierId) {
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier");
        return supplier == null ? null : supplier.getDynamicObject("bizpartner");
    }

    /** Partner id to the ids of its enabled admin supplier users. */
    public static Map<Long, List<Long>> getEnableAdminSupplierUserIdsMapByBizPartner(Set<Long> bizPartnerIds) {
        Map<Long, List<Long>> users = new HashMap<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,bizpartner", new QFilter[]{
                new QFilter("bizpartner", "in", bizPartnerIds), new QFilter("isadmin", "=", true), new QFilter("enable", "=", true)})) {
            users.computeIfAbsent(user.getLong("bizpartner"), k -> new ArrayList<>()).add(user.getLong("id"));
        }
        return users;
    }
}
