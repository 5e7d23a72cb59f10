/*
 * Maps free/busy status strings to enum constants and back: each constant returns its own
 * lowercase string from getValue, and fromValue finds the constant whose string matches the input
 * exactly, including case.
 */
package com.branezo.inky_secure.calendar;

import android.util.Log;

public enum FreeBusyStatus {

    /**
     * UNKNOWN shares the string "nodata" with NO_DATA, so passing UNKNOWN's value back through
     * fromValue yields NO_DATA, not UNKNOWN.
     */
    UNKNOWN() {
        @Override
        public String getValue() {
            return "nodata";
        }
    },
    FREE() {
        @Override
        public String getValue() {
            return "free";
        }
    },
    BUSY() {
        @Override
        public String getValue() {
            return "busy";
        }
    },
    TENTATIVE() {
        @Override
        public String getValue() {
            return "tentative";
        }
    },
    OUT_OF_OFFICE() {
        @Override
        public String getValue() {
            return "oof";
        }
    },
    WORKING_ELSEWHERE() {
        @Override
        public String getValue() {
            return "workingelsewhere";
        }
    },
    NO_DATA() {
        @Override
        public String getValue() {
            return "nodata";
        }
    };

    public abstract String getValue();

    /**
     * The literal sits on the left of each equals call, so a null resp does not throw; it falls
     * through to the warning and comes back as UNKNOWN.
     */
    public static FreeBusyStatus fromValue(String resp) {
        FreeBusyStatus result;

        if ("free".equals(resp)) {
            result = FreeBusyStatus.FREE;
        } else if ("busy".equals(resp)) {
            result = FreeBusyStatus.BUSY;
        } else if ("tentative".equals(resp)) {
            result = FreeBusyStatus.TENTATIVE;
        } else if ("oof".equals(resp)) {
            result = FreeBusyStatus.OUT_OF_OFFICE;
        } else if ("workingelsewhere".equals(resp)) {
            result = FreeBusyStatus.WORKING_ELSEWHERE;
        } else if ("nodata".equals(resp)) {
            result = FreeBusyStatus.NO_DATA;
        } else {
            // Any unmatched text, for example "Busy" with a capital letter, is logged and becomes
            // UNKNOWN rather than raising an error.
            Log.w("Appointment:Status", "Invalid freebusy:" + resp);
            result = FreeBusyStatus.UNKNOWN;
        }

        return result;

    }
}
