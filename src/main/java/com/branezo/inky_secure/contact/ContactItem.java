/*
 * Pairs a contact cid with the adapter index assigned when the item was created.
 */
package com.branezo.inky_secure.contact;

class ContactItem {
	
	final ContactsAdapter adapter;
	public int cid;
	public int position;
	
	public ContactItem (ContactsAdapter _adapter, int id, int pos)
	{
		adapter = _adapter;
		cid = id;
		position = pos;
	}
	
}
