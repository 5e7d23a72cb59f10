/*
 * Recurrence starts at UNKNOWN, and fromJson picks one of the other two.
 */
package com.branezo.inky_secure.calendar;

public enum RelationType {
    UNKNOWN,
    RELATIVE,
    ABSOLUTE
}
