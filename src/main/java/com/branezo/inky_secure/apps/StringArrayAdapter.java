/*
 * An ArrayAdapter of strings that passes the context and row layout straight to ArrayAdapter.
 */
package com.branezo.inky_secure.apps;

import android.content.Context;
import android.widget.ArrayAdapter;

public class StringArrayAdapter extends ArrayAdapter<String>
{
	
	public StringArrayAdapter(Context context, int resource)
	{
		super(context, resource);
	}
}
