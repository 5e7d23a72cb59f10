/*
 * Callback that delivers a list of address records along with their sorting string.
 */
package com.branezo.inky_secure.core;

import com.branezo.inky_secure.msg.Message;

import java.util.ArrayList;

public interface AddressListener
{
	void onAddressesReceived(String sorting, ArrayList<Message.AddressInfo> addresses);
}
