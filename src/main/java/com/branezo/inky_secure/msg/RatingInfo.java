/*
 * Parses a rating from JSON into a RatingColor and a description text.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingInfo
{
    public RatingInfo(JSONObject jsonObj) throws JSONException
    {
        parse(jsonObj);
    }

    public void parse(JSONObject jsonObj) throws JSONException
    {
        if (jsonObj == null)
        {
            return;
        }

        // Only the four exact lowercase strings are matched; any other string, such as "Green", or
        // a missing key leaves color unchanged, which is null on a fresh object.
        if (!jsonObj.isNull("color"))
        {
            String lightColor = jsonObj.getString("color");
            if ("neutral".equals(lightColor))
            {
                color = RatingColor.NEUTRAL;
            }
            else if ("green".equals(lightColor))
            {
                color = RatingColor.GREEN;
            }
            else if ("yellow".equals(lightColor))
            {
                color = RatingColor.YELLOW;
            }
            else if ("red".equals(lightColor))
            {
                color = RatingColor.RED;
            }
        }

        // After a non-null parse the description is always set: the JSON text, or else the
        // level_not_avail string read through Message.appContext.
        if (!jsonObj.isNull("description"))
        {
            description = jsonObj.getString("description");
        }
        else
        {
            description = Message.appContext.getString(R.string.level_not_avail);
        }
    }

    public RatingColor  color;
    public String       description;
}
