/*
 * A filter choice whose filterExpression, when non-empty, is added as an extra search token to
 * each view request.
 */
package com.branezo.inky_secure.core;

public class FilterOption extends PositionState
{
	String filterExpression;

	FilterOption( int listIndex, int textId, boolean enabled, String expression )
	{
		super( listIndex, textId, enabled );
		this.filterExpression = expression;
	}
}
