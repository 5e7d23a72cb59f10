/*
 * Holds one named section of the folder list as an ordered list of FolderItem rows, all tied to
 * the adapter given at construction.
 */
package com.branezo.inky_secure.mailbox;

import java.util.ArrayList;

public class FolderGroup {
	final FolderListAdapter owner;
	private ArrayList<FolderItem> items;
	public String name;

	
	public FolderGroup(FolderListAdapter owner, String name) {
		this.owner = owner;
		items = new ArrayList<FolderItem>();
		this.name = name;
	}
	
	
	/**
	 * Creates an empty item tied to the same adapter and appends it. The item is returned so the
	 * caller can fill in its fields, and its position equals the previous item count.
	 */
	public FolderItem addItem() {
		FolderItem item = new FolderItem(owner);
		items.add(item);
		return item;
	}
	
	
	public FolderItem getItem(int position) {
		return items.get(position);
	}
	
	
	public int getItemCount() {
		return items.size();
	}
	
}
