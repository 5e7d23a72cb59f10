package com.branezo.inky_secure.apps;

import com.branezo.inky_secure.FolderItem;

/**
 * The host of AccountFolderListFragment is told which folder of the account was picked.
 */
public interface AccountFolderListener
{
	void onAccountFolderSelected(FolderItem item);
}
