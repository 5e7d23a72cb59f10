/*
 * Maps each appointment kind to the string that getValue returns. UNKNOWN and SINGLE both return
 * "single", so that string alone cannot tell the two apart.
 */
package com.branezo.inky_secure.calendar;

public enum AppointmentType {
    UNKNOWN{
        @Override
        public String getValue(){
            return "single";
        }
    },
    RECURRING_MASTER{
        @Override
        public String getValue(){
            return "recurringmaster";
        }
    },
    SINGLE{
        @Override
        public String getValue(){
            return "single";
        }
    },
    EXCEPTION{
        @Override
        public String getValue(){
            return "exception";
        }
    };

    public abstract String getValue();
}
