/*
 * Enum of result codes: UNKNOWN, OK, and failure kinds such as DENIED or TIMEOUT.
 */
package com.branezo.inky_secure.core;

public enum ResultCode
    {
	UNKNOWN, OK, DENIED, ERROR, TIMEOUT, UNAVAILABLE, UNLICENSED, VERSION,
    }
