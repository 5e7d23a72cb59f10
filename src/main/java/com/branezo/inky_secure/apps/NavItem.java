/*
 * Represents one drawer row: a header, a mailbox, an account or an action. Which kind it is
 * depends on the constructor used; each constructor sets only the fields that kind of row needs.
 */
package com.branezo.inky_secure.apps;

import com.branezo.inky_secure.FolderManager;
import com.branezo.inky_secure.Mailbox;

public class NavItem
{

	public Mailbox mailbox;
	public FolderManager account;
	public NavItemType type;
	String title;
	int iconRes;
	/**
	 * Only the header constructor sets isHeader, and header rows leave type null.
	 */
	boolean isHeader = false;

	/** Header view **/
	NavItem(String titleStr)
	{
		this.isHeader = true;
		this.title = titleStr;
	}

	/** Mailbox view **/
	NavItem(Mailbox mbx)
	{
		this.mailbox = mbx;
		this.type = NavItemType.MAILBOX;
	}

	/** Action view **/
	NavItem(String titleStr, int icon, NavItemType type)
	{
		this.title = titleStr;
		this.type = type;
		this.iconRes= icon;
	}

	/** Account view **/
	NavItem(FolderManager account)
	{
		this.account = account;
		this.type = NavItemType.ACCOUNT;
	}
}
