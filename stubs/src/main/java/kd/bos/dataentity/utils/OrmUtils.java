package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host's ORM utilities: the copy of a data entity, as CloneUtils makes it.
 */
public class OrmUtils {

    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity.getDynamicObjectType(), dataEntity);
    }
}
