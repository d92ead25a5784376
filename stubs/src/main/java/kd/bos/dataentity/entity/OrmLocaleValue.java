package kd.bos.dataentity.entity;

import java.util.HashMap;

/**
 * Stand-in for the host's multi-language text: language code to text. The current language is
 * zh_CN.
 */
public class OrmLocaleValue extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final String CURRENT = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String text) {
        setLocaleValue(text);
    }

    public String getLocaleValue() {
        return get(CURRENT);
    }

    public void setLocaleValue(String text) {
        put(CURRENT, text);
    }

    @Override
    public String toString() {
        return String.valueOf(getLocaleValue());
    }
}
