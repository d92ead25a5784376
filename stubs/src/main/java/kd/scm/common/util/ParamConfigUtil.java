package kd.scm.common.util;

import host.Host;

/**
 * Stand-in for the outside library's system parameters, read from the runner's settings
 * "param.&lt;key&gt;".
 */
public class ParamConfigUtil {

    public static Boolean getBooleanParamConfig(String key) {
        return Host.flag("param." + key);
    }

    /** The parameter's text, "" when not set. */
    public static String getStringParamConfig(String key) {
        Object value = Host.setting("param." + key);
        return value == null ? "" : value.toString();
    }
}
