/*
 * A basis choice: PositionState takes the list index, text id and enabled flag, and basisToken is
 * sent as a request's basis.
 */
package com.branezo.inky_secure.core;

public class BasisOption extends PositionState
{
	String basisToken;

	BasisOption( int listIndex, int textId, boolean enabled, String token )
	{
		super( listIndex, textId, enabled );
		this.basisToken = token;
	}
}
