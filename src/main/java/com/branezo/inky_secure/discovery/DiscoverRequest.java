/*
 * Carries one account-discovery request as an Android Parcelable. writeToParcel emits eight
 * strings, then the trusted, secureRequired and hasRefreshToken flags as single bytes, then the
 * incoming and outgoing UserServerSettings. The Parcel constructor reads them back in exactly that
 * order, so any field that is added or reordered must change in both places together. CREATOR
 * hands reconstruction to DiscoverRequestCreator.
 */
package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public class DiscoverRequest implements Parcelable {
    public String uuid;
    public String emailAddress;
    public String clientHint;
    public boolean trusted;
    public boolean secureRequired;
    public UserServerSettings userIncomingSettings;
    public UserServerSettings userOutgoingSettings;

    public boolean hasRefreshToken;
    public String oauthClientId;
    public String oauthClientSecret;
    public String oauthTokenUrl;
    public String refreshToken;
    public String provider;

    public DiscoverRequest(){}

    /**
     * Package-private and reached through DiscoverRequestCreator. Each flag byte counts as true
     * when nonzero, matching the 1 or 0 that writeToParcel stores.
     */
    DiscoverRequest(Parcel in){
        uuid = in.readString();
        emailAddress = in.readString();
        clientHint = in.readString();
        refreshToken = in.readString();
        oauthClientSecret = in.readString();
        oauthClientId = in.readString();
        oauthTokenUrl = in.readString();
        provider = in.readString();
        trusted = in.readByte() != 0x00;
        secureRequired = in.readByte() != 0x00;
        hasRefreshToken = in.readByte() != 0x00;
        // The nested settings are created with the class loader of UserServerSettings, and a null
        // written by writeParcelable reads back as null.
        userIncomingSettings =
                in.readParcelable(UserServerSettings.class.getClassLoader());
        userOutgoingSettings =
                in.readParcelable(UserServerSettings.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dst, int flags) {
        dst.writeString(uuid);
        dst.writeString(emailAddress);
        dst.writeString(clientHint);
        dst.writeString(refreshToken);
        dst.writeString(oauthClientSecret);
        dst.writeString(oauthClientId);
        dst.writeString(oauthTokenUrl);
        dst.writeString(provider);
        dst.writeByte((byte)(trusted ? 0x1 :0x0));
        dst.writeByte((byte)(secureRequired ? 0x1 :0x0));
        dst.writeByte((byte)(hasRefreshToken ? 0x1 :0x0));
        dst.writeParcelable(userIncomingSettings, flags);
        dst.writeParcelable(userOutgoingSettings, flags);
    }

    public static final Parcelable.Creator<DiscoverRequest> CREATOR
            = new DiscoverRequestCreator();
}
