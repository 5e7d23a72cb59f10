package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable factory for DraftAddressInfo; the read order is set by the Parcel constructor.
 */
final class DraftAddressInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return new DraftAddressInfo(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return new DraftAddressInfo[size];
    }
}
