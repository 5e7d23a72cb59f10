/*
 * Extends message address info with an attendee's response time and response type. Both are read
 * from JSON in the constructor and written back by toJson on top of the base fields.
 */
package com.branezo.inky_secure.calendar;

import com.branezo.inky_secure.msg.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address info plus this attendee's response time and response type.
 */
public class AttendeeAddressInfo extends Message.AddressInfo {
    public String responseTime;
    public MyResponseType responseType;


    public AttendeeAddressInfo() {
        super();
    }

    public AttendeeAddressInfo(JSONObject addressInfo) throws JSONException {
        super(addressInfo);
        // With a null object, both fields stay null.
        if (addressInfo != null) {
            this.responseTime = addressInfo.isNull("response_time") ? null : addressInfo.getString("response_time");
            // A missing response_type becomes UNDEFINED, never null.
            this.responseType = addressInfo.isNull("response_type") ? MyResponseType.UNDEFINED : MyResponseType.fromString(addressInfo.getString("response_type"));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject base = super.toJson();

        // On Android, putting a null value removes the key, so a missing response time is left out
        // of the JSON instead of being written as JSON null.
        base.put("response_time",responseTime);
        // responseType must be set before toJson, since getValue is called on it directly and it
        // stays null after the no-argument constructor.
        base.put("response_type",responseType.getValue());

        return base;
    }
}
