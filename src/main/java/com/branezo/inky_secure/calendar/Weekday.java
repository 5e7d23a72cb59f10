/*
 * Two-letter day codes matched by name; NOT_USED marks an absent weekday.
 */
package com.branezo.inky_secure.calendar;

public enum Weekday {
    NOT_USED,
    SU,
    MO,
    TU,
    WE,
    TH,
    FR,
    SA,
}
