/*
 * A sort choice: PositionState takes list index, text id and enabled flag, and this adds the
 * request token, ascending and enabled2.
 */
package com.branezo.inky_secure.core;

public class CriterionOption extends PositionState
{
	String criterionToken;
	boolean ascending;
	boolean enabled2;

	CriterionOption( int listIndex, int textId, boolean enabled, String token, boolean ascending, boolean enabled2 )
	{
		super( listIndex, textId, enabled );
		this.criterionToken = token;
		this.ascending = ascending;
		this.enabled2 = enabled2;
	}
}
