/*
 * Converts response states between enum constants and lowercase strings: getValue gives the
 * string, and fromString parses it back, logging a warning and returning UNDEFINED for
 * unrecognised input, null included. UNDEFINED and UNKNOWN both give unknown, but parsing unknown
 * yields UNKNOWN, so UNDEFINED does not come back from a round trip.
 */
package com.branezo.inky_secure.calendar;

import android.util.Log;

public enum MyResponseType {
    UNDEFINED {
        @Override
        public String getValue() {
            return "unknown";
        }
    },
    UNKNOWN {
        @Override
        public String getValue() {
            return "unknown";
        }
    },
    ORGANIZER {
        @Override
        public String getValue() {
            return "organizer";
        }
    },
    TENTATIVE {
        @Override
        public String getValue() {
            return "tentative";
        }
    },
    ACCEPT {
        @Override
        public String getValue() {
            return "accept";
        }
    },
    DECLINE {
        @Override
        public String getValue() {
            return "decline";
        }
    },
    NO_RESPONSE_RCVD {
        @Override
        public String getValue() {
            return "noresponsereceived";
        }
    };

    public static MyResponseType fromString(String a) {

        MyResponseType enumValue;

        // Calling equals on the literal sends a null input to the else branch instead of throwing.
        if ("unknown".equals(a)) {
            enumValue = MyResponseType.UNKNOWN;
        } else if ("organizer".equals(a)) {
            enumValue = MyResponseType.ORGANIZER;
        } else if ("tentative".equals(a)) {
            enumValue = MyResponseType.TENTATIVE;
        } else if ("accept".equals(a)) {
            enumValue = MyResponseType.ACCEPT;
        } else if ("decline".equals(a)) {
            enumValue = MyResponseType.DECLINE;
        } else if ("noresponsereceived".equals(a)) {
            enumValue = MyResponseType.NO_RESPONSE_RCVD;
        } else {
            Log.w("Appointment:MyResponse", "Invalid my_response:" + a);
            // UNDEFINED marks input that matched none of the six strings, kept apart from an
            // explicit unknown.
            enumValue = UNDEFINED;
        }

        return enumValue;
    }

    public abstract String getValue();
}
