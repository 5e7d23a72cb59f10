package com.appeaser.sublimepickerlibrary.recurrencepicker;

/**
 * Stand-in for SublimePicker's recurrence option (SublimeRecurrencePicker.RecurrenceOption in the
 * library, which no package registry serves), under the name the app's callers use. CUSTOM comes
 * with a rule built in RecurrenceOptionCreator.
 */
public enum aa {
    DOES_NOT_REPEAT,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    CUSTOM;

    /**
     * The RRULE text of a preset option; null for DOES_NOT_REPEAT and CUSTOM.
     */
    public String presetRule() {
        switch (this) {
            case DAILY: return "FREQ=DAILY";
            case WEEKLY: return "FREQ=WEEKLY";
            case MONTHLY: return "FREQ=MONTHLY";
            case YEARLY: return "FREQ=YEARLY";
            default: return null;
        }
    }
}
