/*
 * Outcomes of one attempt to show a tip, steering the scheduling loop.
 */
package com.branezo.inky_secure;

public enum TipResult {
	TIP_SHOWING,
	ALREADY_DISPLAYED,
	WILL_DISPLAY,
	TOO_SOON,
	CHECK_NEXT_TIP,
	ERROR
}
