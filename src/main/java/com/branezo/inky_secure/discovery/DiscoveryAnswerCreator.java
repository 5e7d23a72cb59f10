/*
 * Rebuilds DiscoveryAnswer objects for Android parceling: createFromParcel and newArray forward to
 * typed helpers that pass the Parcel to a DiscoveryAnswer constructor or allocate a
 * DiscoveryAnswer array of the requested size.
 */
package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

final class DiscoveryAnswerCreator
        implements Parcelable.Creator {
    public DiscoveryAnswer createAnswerFromParcel(Parcel parcel) {
        return new DiscoveryAnswer(parcel);
    }

    public DiscoveryAnswer[] newAnswerArray(int size) {
        return new DiscoveryAnswer[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createAnswerFromParcel(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newAnswerArray(size);
    }
}
