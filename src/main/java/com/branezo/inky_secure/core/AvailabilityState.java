/*
 * Enum of availability values: UNKNOWN, OK, AVAILABLE and UNAVAILABLE.
 */
package com.branezo.inky_secure.core;

public enum AvailabilityState
    {
	UNKNOWN, OK, AVAILABLE, UNAVAILABLE,
    }
