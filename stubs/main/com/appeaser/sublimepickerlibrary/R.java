package com.appeaser.sublimepickerlibrary;

/**
 * Stand-in for the SublimePicker library's generated R (the library is not served by any package
 * registry). It names the two resources the recurrence files read; the app's res defines them.
 */
public final class R {
    private R() {}

    public static final class string {
        public static final int recurrence_end_date = com.branezo.inky_secure.R.string.recurrence_end_date;
    }

    public static final class plurals {
        public static final int recurrence_end_count = com.branezo.inky_secure.R.plurals.recurrence_end_count;
    }
}
