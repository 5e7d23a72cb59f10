package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory for DraftAddressInfo; the read order is set by the Parcel constructor.
 */
final class UserProfile$DraftAddressInfo$1 implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new UserProfile$DraftAddressInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new UserProfile$DraftAddressInfo[size];
    }
}
