/*
 * Maps invitation send modes to the strings getValue returns and parses them back in fromString.
 * Each constant's string parses back to that same constant: NONE gives an empty string, and
 * fromString maps that, null and any unmatched text to NONE.
 */
package com.branezo.inky_secure.calendar;

public enum SendMode {
    NONE{
        @Override
        public String getValue(){
            return "";
        }
    },
    SEND_TO_NONE {
        @Override
        public String getValue(){
            return "send_to_none";
        }
    },
    SEND_TO_ALL {
        @Override
        public String getValue(){
            return "send_to_all";
        }
    },
    SEND_TO_ALL_AND_SAVE {
        @Override
        public String getValue(){
            return "send_to_all_and_save";
        }
    },
    SEND_TO_CHANGED {
        @Override
        public String getValue(){
            return "send_to_changed";
        }
    },
    SEND_TO_CHANGED_AND_SAVE {
        @Override
        public String getValue(){
            return "send_to_changed_and_save";
        }
    };

    public static SendMode fromString(String a) {

        SendMode enumValue;

        // Only these five exact lowercase strings are recognised; the match is case-sensitive, so
        // the text SEND_TO_ALL parses to NONE.
        if ("send_to_none".equals(a)) {
            enumValue = SendMode.SEND_TO_NONE;
        } else if ("send_to_all".equals(a)) {
            enumValue = SendMode.SEND_TO_ALL;
        } else if ("send_to_all_and_save".equals(a)) {
            enumValue = SendMode.SEND_TO_ALL_AND_SAVE;
        } else if ("send_to_changed".equals(a)) {
            enumValue = SendMode.SEND_TO_CHANGED;
        } else if ("send_to_changed_and_save".equals(a)) {
            enumValue = SendMode.SEND_TO_CHANGED_AND_SAVE;
        } else {
            // Unlike MessageClass and MyResponseType, unmatched input falls back to NONE here
            // without a log warning.
            enumValue = NONE;
        }

        return enumValue;
    }

    public abstract String getValue();
}
