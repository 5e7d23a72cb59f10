package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory for InviteAddressInfo; the read order is set by the Parcel constructor.
 */
final class InviteAddressInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new InviteAddressInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new InviteAddressInfo[size];
    }
}
