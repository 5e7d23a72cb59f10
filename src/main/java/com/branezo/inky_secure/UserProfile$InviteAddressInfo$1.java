package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory for InviteAddressInfo; the read order is set by the Parcel constructor.
 */
final class UserProfile$InviteAddressInfo$1 implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new UserProfile$InviteAddressInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new UserProfile$InviteAddressInfo[size];
    }
}
