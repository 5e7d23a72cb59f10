package com.branezo.inky_secure.apps;

/**
 * Event listener for handling user navigation actions as well as menu actions
 * from the inbox page.
 * 
 */
public interface NavListener
{
	/**
	 * Receives only non-header rows.
	 */
	public void onItemSelected(NavItem selected);
	/**
	 * Fired by the toolbar refresh action.
	 */
	public void onMenuAction();
}
