/*
 * Fills a contact's uid, email address and tag list from one JSON object. A missing uid gives
 * null, a missing email_address gives an empty string, and missing tags give an empty list. A null
 * object changes nothing, so tags stays null until fromJson gets a non-null object.
 */
package com.branezo.inky_secure;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {
    public String uid;
    public String email;
    public ArrayList<CountedText> tags;

    public void fromJson(JSONObject jsonTags) throws JSONException {
        if (jsonTags != null) {
            this.uid = jsonTags.isNull("uid") ? null : jsonTags.getString("uid");
            this.email = jsonTags.isNull("email_address")? "" : jsonTags.getString("email_address");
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
