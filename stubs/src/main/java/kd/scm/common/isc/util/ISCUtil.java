package kd.scm.common.isc.util;

import host.Host;

/**
 * Stand-in for the outside library's integration-cloud (ISC) check, read from the runner's
 * setting "isc" (true when the integration cloud is in use).
 */
public class ISCUtil {

    public static boolean isISC() {
        return Host.flag("isc");
    }
}
