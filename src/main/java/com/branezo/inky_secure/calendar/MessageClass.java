/*
 * Parses a message class string into an enum through fromString; a string that matches none of the
 * seven literals, null included, is logged as a warning and mapped to UNKNOWN.
 */
package com.branezo.inky_secure.calendar;

import android.util.Log;

public enum MessageClass {
    UNKNOWN,
    EVENT,
    MODIFIED_OCCURRENCE,
    MTG_CANCELLED,
    MTG_REQUEST,
    MTG_DECLINED,
    MTG_ACCEPTED,
    MTG_TENTATIVELY_ACCEPTED;

    public static MessageClass fromString(String a) {

        MessageClass enumValue;

        // Calling equals on the literal lets a null argument fall through to UNKNOWN without
        // throwing.
        if ("event".equals(a)) {
            enumValue = MessageClass.EVENT;
        } else if ("modified_occurrence".equals(a)) {
            enumValue = MessageClass.MODIFIED_OCCURRENCE;
        } else if ("mtg_canceled".equals(a)) {
            enumValue = MessageClass.MTG_CANCELLED;
        } else if ("mtg_request".equals(a)) {
            enumValue = MessageClass.MTG_REQUEST;
        } else if ("mtg_declined".equals(a)) {
            enumValue = MessageClass.MTG_DECLINED;
        } else if ("mtg_accepted".equals(a)) {
            enumValue = MessageClass.MTG_ACCEPTED;
        } else if ("mtg_tentatively_accepted".equals(a)) {
            enumValue = MessageClass.MTG_TENTATIVELY_ACCEPTED;
        } else {
            Log.w("Appointment:Event", "Invalid msgevt_class:" + a);
            enumValue = UNKNOWN;
        }

        return enumValue;
    }
}
