/*
 * Repeat periods for a Recurrence, matched by exact name from its freq field.
 */
package com.branezo.inky_secure.calendar;

public enum Frequency {
    UNKNOWN,
    YEARLY,
    MONTHLY,
    WEEKLY,
    DAILY,
}
