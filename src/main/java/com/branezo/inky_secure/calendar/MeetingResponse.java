/*
 * Converts meeting-response action strings to enum constants and back. getValue gives each
 * constant's lowercase string, and fromValue tests the input against nine literals in turn,
 * falling back to UNKNOWN with a logged warning.
 */
package com.branezo.inky_secure.calendar;

import android.util.Log;

public enum MeetingResponse {

    /**
     * UNKNOWN reports "tentatively_accept", so sending its value out and reading it back through
     * fromValue yields TENTATIVELY_ACCEPT.
     */
    UNKNOWN() {
        @Override
        public String getValue() {
            return "tentatively_accept";
        }
    },
    DECLINE() {
        @Override
        public String getValue() {
            return "decline";
        }
    },
    SEND_READ_RCPT() {
        @Override
        public String getValue() {
            return "send_read_receipt";
        }
    },
    ACCEPT() {
        @Override
        public String getValue() {
            return "accept";
        }
    },
    REPLY_TO_ALL() {
        @Override
        public String getValue() {
            return "reply_to_all";
        }
    },
    CANCEL() {
        @Override
        public String getValue() {
            return "cancel";
        }
    },
    REPLY_TO() {
        @Override
        public String getValue() {
            return "reply_to";
        }
    },
    TENTATIVELY_ACCEPT() {
        @Override
        public String getValue() {
            return "tentatively_accept";
        }
    },
    REMOVE() {
        @Override
        public String getValue() {
            return "remove";
        }
    },
    FORWARD() {
        @Override
        public String getValue() {
            return "forward";
        }
    };

    public abstract String getValue();

    /**
     * Matching is exact and case-sensitive. Because the literal comes first, a null resp logs a
     * warning and returns UNKNOWN instead of throwing.
     */
    public static MeetingResponse fromValue(String resp) {
        MeetingResponse result;

        // Each of the nine constants other than UNKNOWN has one branch here, so
        // fromValue(x.getValue()) returns x for every one of them.
        if ("forward".equals(resp)) {
            result = MeetingResponse.FORWARD;
        } else if ("reply_to".equals(resp)) {
            result = MeetingResponse.REPLY_TO;
        } else if ("reply_to_all".equals(resp)) {
            result = MeetingResponse.REPLY_TO_ALL;
        } else if ("send_read_receipt".equals(resp)) {
            result = MeetingResponse.SEND_READ_RCPT;
        } else if ("remove".equals(resp)) {
            result = MeetingResponse.REMOVE;
        } else if ("accept".equals(resp)) {
            result = MeetingResponse.ACCEPT;
        } else if ("decline".equals(resp)) {
            result = MeetingResponse.DECLINE;
        } else if ("tentatively_accept".equals(resp)) {
            result = MeetingResponse.TENTATIVELY_ACCEPT;
        } else if ("cancel".equals(resp)) {
            result = MeetingResponse.CANCEL;
        } else {
            // Input such as "Accept" or "accepted" ends up here and becomes UNKNOWN.
            Log.w("Appointment:Resp", "Unknown response: " + resp);
            result = MeetingResponse.UNKNOWN;
        }
        return result;
    }
}
