package kd.scm.pur.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;

/**
 * 协同入库/收货/退料单的未核销数量: asks the ERP inventory bills that the collaborative entries
 * came from (srcbilltype / srcentryid) for the quantity still to verify, through the joint scene
 * "purverifycheckstockbill", whose parameter plug-ins (PurVerifyCheckStockBillStdForSelfPlugin,
 * PurVerifyCheckStockBillStdForOmSelfPlugin) build the query. The answer holds, per ERP entry id,
 * that entry's fields; its unverifyqty and unverifybaseqty are the quantities still to verify in
 * the bill unit and the base unit (names chosen after the keys the callers read).
 */
public final class PurStockAvailableMatchBasicQtyHelper {

    private static final String SCENE = "purverifycheckstockbill";

    private static final String[] JOINT_PROPERTIES = {"id", "srcbilltype", "srcentryid", "jointdatachannelid"};

    private PurStockAvailableMatchBasicQtyHelper() {
    }

    /**
     * 组装协同数据: one joint bill per entry row that has a source entry, with the row's id,
     * srcbilltype, srcentryid and jointdatachannelid.
     */
    public static List<DynamicObject> assembleJointBill(Collection<DynamicObject> entryRows) {
        List<DynamicObject> jointBills = new ArrayList<>(entryRows.size());
        for (DynamicObject row : entryRows) {
            if (StringUtils.isBlank(row.getString("srcentryid"))) {
                continue;
            }
            DynamicObject jointBill = new DynamicObject(row.getDynamicObjectType());
            for (String property : JOINT_PROPERTIES) {
                jointBill.set(property, row.get(property));
            }
            jointBills.add(jointBill);
        }
        return jointBills;
    }

    /**
     * ERP未核销数量: source entry id -> {unverifyqty, unverifybaseqty}. Entries the ERP does not
     * answer are absent; customParamMap (srcbilltype) goes to the scene's plug-ins.
     */
    public static Map<String, Map<String, BigDecimal>> getErpMatchBasicQty(List<DynamicObject> jointBills,
                                                                           Map<String, String> customParamMap) {
        Map<String, Map<String, BigDecimal>> erpQtyMap = new HashMap<>(jointBills.size());
        if (jointBills.isEmpty()) {
            return erpQtyMap;
        }
        for (Object answer : ScMultiDataHandleServiceHelper.executeSceneHandle(SCENE, jointBills, customParamMap)) {
            if (!(answer instanceof Map)) {
                continue;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) answer).entrySet()) {
                Map<?, ?> erpRow = (Map<?, ?>) entry.getValue();
                Map<String, BigDecimal> qty = new HashMap<>(2);
                qty.put("unverifyqty", toDecimal(erpRow.get("unverifyqty")));
                qty.put("unverifybaseqty", toDecimal(erpRow.get("unverifybaseqty")));
                erpQtyMap.put(String.valueOf(entry.getKey()), qty);
            }
        }
        return erpQtyMap;
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
