/*
 * Distinguishes two recurrence picker menu kinds: options menu and creator.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

enum RecurrenceMenuType {
    RECURRENCE_OPTIONS_MENU,
    RECURRENCE_CREATOR
}
