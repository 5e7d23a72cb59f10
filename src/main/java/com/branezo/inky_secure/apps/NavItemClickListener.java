package com.branezo.inky_secure.apps;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for when a user clicks a navigation item. Items that are not
 * headers are passed on to the NavListener.
 * 
 */

class NavItemClickListener implements AdapterView.OnItemClickListener
{
	final NavDrawerFragment parent;
	NavItemClickListener(final NavDrawerFragment parent)
	{
		this.parent= parent;
	}

	/**
	 * Header rows are ignored. position indexes the fragment's adapter, which holds NavItem rows.
	 */
	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final NavItem item = (NavItem) this.parent.adapter.getItem(position);
		if (!item.isHeader){
			this.parent.listener.onItemSelected(item);
		}
	}
}
