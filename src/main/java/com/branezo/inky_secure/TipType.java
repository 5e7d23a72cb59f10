/*
 * Tips the manager can show; each constant's name builds its preference keys and its tip_ string
 * resource names.
 */
package com.branezo.inky_secure;

public enum TipType {
	HOME_MAILBOXES,
	HOME_ACCOUNTS,
	HOME_SETTINGS,
	HOME_ACCT_STATUS,
	SWIPE,
	QUICK_REPLY,
	GOT_IT,
	LONG_CLICK,
	MSG_SIGNATURE,
	RATE_US,
	MSG_RELEVANCE,
	MSG_SMART_CARDS,
	EXTERNAL_INTENTS,
	DRAFTS_LONG_CLICK,
	DRAFTS_DOUBLE_CLICK,
	MSG_CONVERSATION,
	SEARCH_TAG_NOT,
	SEARCH_TAG_CLICK,
}
