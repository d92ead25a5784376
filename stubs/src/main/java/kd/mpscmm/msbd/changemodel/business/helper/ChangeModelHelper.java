package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for another application's change-model helper, on the stored change models (entity
 * msbd_changemodel: srcbillentity, xbillentity, and entry enableentry rows of entity + property
 * naming a changeable field of the change bill or of one of its entries). A model's plug-in
 * methods belong to that application: calling one is recorded. Its take-effect of a change bill
 * (the bizvalid operation) is done here for the operation stand-in.
 */
public class ChangeModelHelper {
    private static final String MODEL = "msbd_changemodel";

    /** The change model of a source bill entity, or null. */
    public static DynamicObject getChangeModel4SrcBill(String srcEntityNumber) {
        for (DynamicObject model : Host.all(MODEL)) {
            if (srcEntityNumber.equals(model.getString("srcbillentity"))) {
                return model;
            }
        }
        return null;
    }

    /** The changeable header fields of a change bill type. */
    public static String[] getEnableProperty(DynamicObjectType xBillType) {
        return getEnableProperty(xBillType, xBillType.getName());
    }

    /** The changeable fields of an entry of a change bill type. */
    public static String[] getEnableProperty(DynamicObjectType xBillType, String entryKey) {
        List<String> properties = new ArrayList<>();
        for (DynamicObject model : Host.all(MODEL)) {
            if (xBillType.getName().equals(model.getString("xbillentity"))) {
                for (DynamicObject row : model.getDynamicObjectCollection("enableentry")) {
                    if (entryKey.equals(row.getString("entity"))) {
                        properties.add(row.getString("property"));
                    }
                }
            }
        }
        return properties.toArray(new String[0]);
    }

    /**
     * Takes a change bill into effect: the fields its model enables are copied onto its source bill
     * (sourcebillid) and from each change row onto the source row its sourceentryid names; the
     * source bill takes the change bill's version and is saved; the change bill is in effect
     * (validstatus "B").
     */
    public static void takeEffect(DynamicObject xBill) {
        for (DynamicObject model : Host.all(MODEL)) {
            DynamicObject source = xBill.getDataEntityType().getName().equals(model.getString("xbillentity"))
                    ? Host.get(model.getString("srcbillentity"), xBill.get("sourcebillid")) : null;
            if (source == null) {
                continue;
            }
            for (DynamicObject enable : model.getDynamicObjectCollection("enableentry")) {
                String entity = enable.getString("entity");
                if (entity.equals(model.getString("xbillentity"))) {
                    copy(xBill, source, enable.getString("property"));
                    continue;
                }
                for (DynamicObject xRow : xBill.getDynamicObjectCollection(entity)) {
                    for (DynamicObject row : source.getDynamicObjectCollection(entity)) {
                        if (Host.toLong(row.getPkValue()) == xRow.getLong("sourceentryid")) {
                            copy(xRow, row, enable.getString("property"));
                        }
                    }
                }
            }
            source.set("version", xBill.get("version"));
            Host.save(source);
        }
        xBill.set("validstatus", "B");
    }

    private static void copy(DynamicObject from, DynamicObject to, String property) {
        if (from.containsProperty(property)) {
            to.set(property, from.get(property));
        }
    }

    public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject bill) {
        if (changeModel != null) {
            Host.record("ChangeModelHelper.excutePluginMethod", changeModel.getPkValue(), methodName, bill.getPkValue());
        }
    }
}
