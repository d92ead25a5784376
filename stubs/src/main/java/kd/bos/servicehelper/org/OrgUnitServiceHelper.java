package kd.bos.servicehelper.org;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's organisation service, on the stored organisations (entity bos_org:
 * number, name, parent, iscompany).
 */
public class OrgUnitServiceHelper {

    /** The organisation without a parent. */
    public static long getRootOrgId() {
        for (DynamicObject org : Host.all("bos_org")) {
            if (Host.toLong(org.get("parent")) == 0L) {
                return Host.toLong(org.getPkValue());
            }
        }
        return 0L;
    }

    /** The company an organisation belongs to: itself or its nearest parent marked iscompany. */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId) {
        DynamicObject company = company(orgId);
        return company == null ? null : Host.toLong(company.getPkValue());
    }

    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        DynamicObject company = company(orgId);
        if (company == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", Host.toLong(company.getPkValue()));
        result.put("number", company.getString("number"));
        result.put("name", company.getString("name"));
        return result;
    }

    private static DynamicObject company(Object orgId) {
        DynamicObject org = Host.get("bos_org", orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            org = Host.toLong(org.get("parent")) == 0L ? null : Host.get("bos_org", org.get("parent"));
        }
        return org;
    }
}
