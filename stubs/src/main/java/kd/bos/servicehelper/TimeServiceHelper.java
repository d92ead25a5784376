package kd.bos.servicehelper;

import java.util.Date;

/**
 * Stand-in for the host's server time: the time now.
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }
}
