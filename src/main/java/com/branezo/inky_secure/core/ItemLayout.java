/*
 * Holds an index range and row and column counts for its owning CoreView.
 */
package com.branezo.inky_secure.core;

public class ItemLayout
{
	final CoreView owner;
	public ItemLayout(CoreView owner)
	{
		this.owner = owner;
	}

	public int startIndex, endIndex;
    public int rowCount, columnCount;
}
