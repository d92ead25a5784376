package kd.scm.common.helper;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Stand-in for the outside library's language helper: the current language's text of a
 * multi-language value (plain text is its own value).
 */
public class LanguageHelper {

    public static String getLocalValue(Object value) {
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value == null ? "" : value.toString();
    }
}
