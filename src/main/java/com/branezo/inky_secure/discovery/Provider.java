package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mail provider offered on AddEmailSelectionPage, passed to AddEmailAccountPage as the
 * "Provider" and "AlternateProvider" extras. identifier is the provider's domain ("google" for the
 * OAuth provider), null for the generic entries; analyticsName follows it, or the name when there
 * is none. signInButtonId is the id of the provider's sign-in button in activity_add_email, 0 for
 * none. noPasswordRequired marks the entry whose servers the user types in on the manual entry page.
 */
public class Provider implements Parcelable {
    public String name;
    public String addedLabel;
    public String identifier;
    public String analyticsName;
    public int iconResId;
    public boolean usesOAuth;
    public boolean noPasswordRequired;
    public boolean isEws;
    public int signInButtonId;
    public String authType;

    public Provider(String name, String addedLabel, String identifier, int iconResId) {
        this.name = name;
        this.addedLabel = addedLabel;
        this.identifier = identifier;
        this.analyticsName = identifier != null ? identifier : name;
        this.iconResId = iconResId;
    }

    Provider(Parcel in) {
        name = in.readString();
        addedLabel = in.readString();
        identifier = in.readString();
        analyticsName = in.readString();
        iconResId = in.readInt();
        usesOAuth = in.readByte() != 0;
        noPasswordRequired = in.readByte() != 0;
        isEws = in.readByte() != 0;
        signInButtonId = in.readInt();
        authType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(addedLabel);
        dest.writeString(identifier);
        dest.writeString(analyticsName);
        dest.writeInt(iconResId);
        dest.writeByte((byte) (usesOAuth ? 1 : 0));
        dest.writeByte((byte) (noPasswordRequired ? 1 : 0));
        dest.writeByte((byte) (isEws ? 1 : 0));
        dest.writeInt(signInButtonId);
        dest.writeString(authType);
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        @Override
        public Provider createFromParcel(Parcel source) {
            return new Provider(source);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
