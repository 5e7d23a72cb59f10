/*
 * Enum of whether something changed: UNKNOWN, CHANGED or NOT_CHANGED.
 */
package com.branezo.inky_secure.core;

public enum ChangeState
    {
	UNKNOWN, CHANGED, NOT_CHANGED,
    }
