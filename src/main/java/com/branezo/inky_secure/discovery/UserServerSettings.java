package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server settings the user typed on the manual entry page, sent with a discovery request. port is
 * kept as typed and may list several ports, such as "25, 587".
 */
public class UserServerSettings implements Parcelable {
    public String user;
    public String password;
    public String port;
    public String server;

    public UserServerSettings() {
    }

    UserServerSettings(Parcel in) {
        user = in.readString();
        password = in.readString();
        port = in.readString();
        server = in.readString();
    }

    /**
     * The same keys as the incoming and outgoing objects of a discovery reply.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user);
        json.put("password", password);
        json.put("port", port);
        json.put("server", server);
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(port);
        dest.writeString(server);
    }

    public static final Parcelable.Creator<UserServerSettings> CREATOR = new Parcelable.Creator<UserServerSettings>() {
        @Override
        public UserServerSettings createFromParcel(Parcel source) {
            return new UserServerSettings(source);
        }

        @Override
        public UserServerSettings[] newArray(int size) {
            return new UserServerSettings[size];
        }
    };
}
