/*
 * Mutable width, height and enabled flag; only this package can construct one.
 */
package com.branezo.inky_secure.core;

public class PositionState
{
	public int width, height;
	public boolean enabled;
	PositionState(int width, int height, boolean enabled)
	{
		this.width = width;
		this.height = height;
		this.enabled = enabled;
	}	
}
