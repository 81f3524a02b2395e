package com.sylatix.terminalsdk.utility;

import java.util.Calendar;
import java.util.Date;

/**
 * Date of EMV data elements, reached by reflection.
 */
public final class DateUtility {

    /**
     * Joins Transaction Date (9A, YYMMDD in BCD) and Transaction Time (9F21, HHMMSS in BCD) into a
     * date; a missing part counts as zeros, and both missing give the epoch.
     */
    public static Date d(byte[] date, byte[] time) {
        // With both parts missing the result is the epoch itself, not a local-time midnight.
        if (date == null && time == null) {
            return new Date(0);
        }
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time, so unset fields fall back to Calendar defaults, not to
        // now.
        calendar.clear();
        if (date != null) {
            // Year byte 00 to 99 maps to 2000 to 2099; Calendar months start at 0, hence the minus
            // one.
            calendar.set(2000 + bcd(date[0]), bcd(date[1]) - 1, bcd(date[2]));
        }
        if (time != null) {
            calendar.set(Calendar.HOUR_OF_DAY, bcd(time[0]));
            calendar.set(Calendar.MINUTE, bcd(time[1]));
            calendar.set(Calendar.SECOND, bcd(time[2]));
        }
        return calendar.getTime();
    }

    private static int bcd(byte value) {
        // Example: 0x59 gives 5 * 10 + 9 = 59.
        return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
    }
}
