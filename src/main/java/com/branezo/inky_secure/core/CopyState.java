/*
 * Enum of copy progress values: UNKNOWN, COPYING or COMPLETE.
 */
package com.branezo.inky_secure.core;

public enum CopyState
    {
	UNKNOWN, COPYING, COMPLETE,
    }
