package kd.scm.common.util;

import host.Host;

/**
 * Stand-in for the outside library's integration configuration checks, read from the runner's
 * settings "apiconfig.repc", "apiconfig.xkscm" and "apiconfig.cqscm" (true when configured).
 */
public class ApiConfigUtil {

    public static boolean hasRepcConfig() {
        return Host.flag("apiconfig.repc");
    }

    public static boolean hasXKScmConfig() {
        return Host.flag("apiconfig.xkscm");
    }

    public static boolean hasCQScmConfig() {
        return Host.flag("apiconfig.cqscm");
    }
}
