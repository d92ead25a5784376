package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the outside library's date helper.
 */
public class DateUtil {

    /** The date the given number of months before the date. */
    public static Date getPreviousSomeMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, -months);
        return calendar.getTime();
    }
}
