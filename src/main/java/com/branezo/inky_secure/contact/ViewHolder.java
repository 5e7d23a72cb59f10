/*
 * Keeps a row's TextView in the view's tag so recycled rows skip findViewById.
 */
package com.branezo.inky_secure.contact;

import android.widget.TextView;

class ViewHolder {
	
	final ContactsAdapter adapter;
	
	public TextView textView;
	
	ViewHolder(ContactsAdapter _adapter)
	{
		adapter = _adapter;
	}
	
}
