/*
 * Holds a text with a uid and a count, set from a plain string or from a JSON object through
 * readFromJson.
 */
package com.branezo.inky_secure;

import org.json.JSONException;
import org.json.JSONObject;

public class CountedText {

    public String uid;
    public String text;
    public long count;

    public CountedText(String text) {
        this.text = text;
        count = 0;
        uid = "";
    }

    public CountedText(JSONObject json) throws JSONException {
        readFromJson(json);
    }

    public void readFromJson(JSONObject json) throws JSONException {
        if(json != null) {
            uid = json.isNull("uid") ? null : json.getString("uid");
            // Text read from JSON gains a leading "#": {"text":"work","count":3} gives "#work" and
            // count 3, with a null uid.
            text = json.isNull("text") ? "" : "#" + json.getString("text");
            count = json.isNull("count") ? 0 : json.getLong("count");
        }
    }
}
