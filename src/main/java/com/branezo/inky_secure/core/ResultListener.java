/*
 * Callback that delivers an item number, a shared flag and a list of address suggestions.
 */
package com.branezo.inky_secure.core;

import com.branezo.inky_secure.composer.AddressSuggestion;

import java.util.ArrayList;

public interface ResultListener
{
	void onResultReady(int item, boolean shared, ArrayList<AddressSuggestion> suggestions);
}
