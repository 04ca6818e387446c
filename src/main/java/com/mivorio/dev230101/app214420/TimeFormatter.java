/*
 * Formats play positions in milliseconds as minutes and seconds.
 */
package com.mivorio.dev230101.app214420;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Formats a play position as "m:ss": 75000 gives "1:15". A negative position gives "0:00". */
    static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes never roll over into hours, so 3725000 gives "62:05"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
