/*
 * Rebuilds DiscoverRequest objects for Android parceling: the untyped createFromParcel and
 * newArray overrides forward to typed helpers that call the package-private Parcel constructor or
 * allocate a DiscoverRequest array.
 */
package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

final class DiscoverRequestCreator
        implements Parcelable.Creator {
    public DiscoverRequest createRequestFromParcel(Parcel parcel) {
        return new DiscoverRequest(parcel);
    }

    public DiscoverRequest[] newRequestArray(int size) {
        return new DiscoverRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createRequestFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newRequestArray(size);
    }
}
