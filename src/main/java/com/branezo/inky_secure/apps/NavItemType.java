package com.branezo.inky_secure.apps;

/**
 * Header rows carry no type. Every other drawer row holds one of these values.
 */
public enum NavItemType
{
	ACCOUNT, // Account view (e.g. foo@example.com)
	MAILBOX, // Mailbox view (folders, e.g. Inbox, Sent Mailbox, etc.)
	SETTINGS, // Settings action
	ADD_ACCOUNT, // Add account action
	CONTACTS, // Contact editor
	SEND_FEEDBACK, // Send feedback
	RATE_INKY, // Rate inky action
	SOCIAL_SHARE, // Tell a friend action
	SEND_LOGS, // Send logs
	LOGOUT, // Logout action
	DRAFT_LIST, // Draft List
	OUTBOX_LIST, // Outbox
	CALENDAR,
	HELP;

}
