package kd.scm.common;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the outside library's ORM helpers: whether a record of the entity has the value.
 */
public class ORMUtil {

    public static boolean isExist(String entityName, String propName, Object value) {
        return QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter(propName, "=", value)});
    }
}
