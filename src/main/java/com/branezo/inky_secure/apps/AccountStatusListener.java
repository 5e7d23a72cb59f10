package com.branezo.inky_secure.apps;

import com.branezo.inky_secure.FolderManager;

/**
 * Told when the status indicator of an account row in the drawer is tapped.
 */
public interface AccountStatusListener
{
	void onAccountStatus(FolderManager f);
}
