/*
 * Fills a contact uid and its tag list from one JSON object. The list starts empty and is replaced
 * by a fresh one on every non-null call, so repeated loads replace tags rather than append to
 * them. A null object leaves both fields as they were.
 */
package com.branezo.inky_secure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactTags {
    public String uid;
    public ArrayList<CountedText> tags = new ArrayList<CountedText>();

    public void fromJson(JSONObject jsonTags) throws JSONException {
        if (jsonTags != null) {
            this.uid = jsonTags.isNull("uid") ? null : jsonTags.getString("uid");
            JSONArray jsonArray = jsonTags.isNull("tags") ? null : jsonTags.getJSONArray("tags");
            tags = new ArrayList<CountedText>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    if (jsonObj != null) {
                        tags.add(new CountedText(jsonObj));
                    }
                }
            }
        }
    }
}
