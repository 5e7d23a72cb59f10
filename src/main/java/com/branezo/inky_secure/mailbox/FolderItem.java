/*
 * Plain data for one folder row: display label, key, entry kind, and unread and total message
 * counts, tied to its owning adapter.
 */
package com.branezo.inky_secure.mailbox;

public class FolderItem {
	final FolderListAdapter owner;
	public String label;
	public String key;
	public MailboxType type;
	public int unreadCount;
	public int messageCount;

	
	public FolderItem(FolderListAdapter owner) {
		this.owner = owner;
	}
}
