/*
 * Callback that delivers a list of serializable accounts along with their sorting string.
 */
package com.branezo.inky_secure.core;

import com.branezo.inky_secure.msg.SerializableAccount;

import java.util.ArrayList;

public interface EntriesListener
{
	void onEntriesReceived(String sorting, ArrayList<SerializableAccount> entries);
}
