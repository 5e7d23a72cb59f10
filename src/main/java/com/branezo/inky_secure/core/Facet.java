/*
 * Holds one facet entry (key, display name, sort index, filter, count) read from a JSON object, or
 * left at defaults by the no-argument constructor.
 */
package com.branezo.inky_secure.core;

import org.json.JSONException;
import org.json.JSONObject;

public class Facet {
    public String key;
    public String displayName;
    public int sortIndex;
    public String filter;
    public int count;

    public Facet(){}

    public Facet(JSONObject root) throws JSONException
    {
        this.parse(root);
    }

    /**
     * A missing or JSON-null key becomes null, display name and filter become empty strings, and
     * sort index and count become zero.
     */
    public void parse(JSONObject root) throws JSONException
    {
        this.key = root.isNull("key") ? null : root.getString("key");
        this.displayName = root.isNull("display_name") ? "" : root.getString("display_name");
        this.sortIndex = root.isNull("sort_index") ? 0 : root.getInt("sort_index");
        this.filter = root.isNull("filter") ? "" : root.getString("filter");
        this.count = root.isNull("count") ? 0 : root.getInt("count");
    }
}
