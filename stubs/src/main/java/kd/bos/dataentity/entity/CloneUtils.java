package kd.bos.dataentity.entity;

import host.Host;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host's data-entity copier: a deep copy of a bill or entry row (entries row by
 * row, references object by object); with clearPrimaryKeyValue the copy and its entry rows lose
 * their pks, so saving it makes a new bill. The stand-in has no schema, so every property is
 * copied whatever onlyDbProperty says.
 */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject copy = Host.copy((DynamicObject) dataEntity, type);
        if (clearPrimaryKeyValue) {
            clearPk(copy);
        }
        return copy;
    }

    private static void clearPk(DynamicObject object) {
        object.values().remove("id");
        for (Object value : object.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(CloneUtils::clearPk);
            }
        }
    }
}
