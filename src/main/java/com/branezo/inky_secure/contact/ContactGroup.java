/*
 * Holds one letter's contacts for the adapter. Each cid becomes a ContactItem, stored in a map
 * keyed by cid to reject duplicates and in a list for position lookup. Every new item takes its
 * index from the adapter's shared nextIndex counter, so numbering runs across all groups in
 * creation order.
 */
package com.branezo.inky_secure.contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class ContactGroup {
	
	final ContactsAdapter adapter;
	
	private LinkedHashMap<Integer, ContactItem> itemsByCid;
	ArrayList<ContactItem> items;
	
	public String letter;
		
	public ContactGroup (ContactsAdapter _adapter, String letter)
	{
		adapter = _adapter;
		
		itemsByCid = new LinkedHashMap<Integer, ContactItem> ();
		items = new ArrayList<ContactItem> ();
		this.letter = letter;
		
		adapter.nextIndex++;
	}
	
	public ContactGroup (ContactsAdapter _adapter, String letter, int cid)
	{
		adapter = _adapter;
		
		itemsByCid = new LinkedHashMap<Integer, ContactItem> ();
		items = new ArrayList<ContactItem> ();
		this.letter = letter;
		
		ContactItem item = new ContactItem (adapter, cid, adapter.nextIndex++);
		itemsByCid.put(cid, item);
		items.add(item);
	}
	
	public int getItemCount ()
	{
		return items.size();
	}
	
	public void addItem (int cid)
	{
		// A cid already in this group is ignored, and the counter is not advanced.
		if (!itemsByCid.containsKey(cid))
		{
			ContactItem item = new ContactItem (adapter, cid, adapter.nextIndex++);
			itemsByCid.put(cid, item);
			items.add(item);
		}
	}
	
	public ContactItem getItem (int position)
	{
		return items.get(position);
	}
	
}
