package kd.scm.pur.business.changemodel.helper;

import java.util.Date;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;

/**
 * 采购业务变更：由源单生成变更单（x单）。
 * The change bill entity is the xbillentity of the source entity's change model; without a model it
 * is the source entity with "x" before its name (pur_order -> pur_xorder). A change bill copies the
 * source bill (header and entries, without pks; each materialentry row gets sourceentryid, the pk
 * of the source row it copies) and gets sourcebillid (the source pk),
 * changebizdate (now), changestatus "A" and validstatus "A" (a new change, not yet in force),
 * version (the source's version + 1, the version it gives when it takes effect) and changebillno
 * (billno + "_" + the source's version: the first change of a bill is "_1", its baseline "_0").
 */
public class PurChangeModelHelper {

    /**
     * 生成变更单（未保存），源单须为同一实体。
     */
    public static DynamicObject[] generateXBill(DynamicObject[] srcBills) {
        MainEntityType xBillType = EntityMetadataCache.getDataEntityType(getXBillEntity(srcBills[0].getDataEntityType().getName()));
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Date now = new Date();
        DynamicObject[] xBills = new DynamicObject[srcBills.length];
        for (int i = 0; i < srcBills.length; i++) {
            DynamicObject srcBill = srcBills[i];
            DynamicObject xBill = (DynamicObject) cloneUtils.clone(xBillType, srcBill);
            DynamicObjectCollection srcRows = srcBill.getDynamicObjectCollection("materialentry");
            for (int r = 0; r < srcRows.size(); r++) {
                xBill.getDynamicObjectCollection("materialentry").get(r).set("sourceentryid", srcRows.get(r).getPkValue());
            }
            long version = srcBill.getLong("version");
            xBill.set("sourcebillid", srcBill.getLong("id"));
            xBill.set("changebizdate", now);
            xBill.set("changestatus", "A");
            xBill.set("validstatus", "A");
            xBill.set("version", String.valueOf(version + 1));
            xBill.set("changebillno", srcBill.getString("billno") + "_" + version);
            xBills[i] = xBill;
        }
        return xBills;
    }

    private static String getXBillEntity(String srcEntity) {
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(srcEntity);
        if (changeModel != null && StringUtils.isNotBlank(changeModel.getString("xbillentity"))) {
            return changeModel.getString("xbillentity");
        }
        int split = srcEntity.indexOf('_') + 1;
        return srcEntity.substring(0, split) + "x" + srcEntity.substring(split);
    }
}
