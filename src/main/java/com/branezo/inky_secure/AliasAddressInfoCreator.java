/*
 * Creator behind AliasAddressInfo.CREATOR: the raw Parcelable.Creator methods forward to typed
 * helpers that build an AliasAddressInfo from a Parcel or allocate an empty typed array of the
 * requested size.
 */
package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

final class AliasAddressInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        return createAddress(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    public AliasAddressInfo createAddress(Parcel parcel)
    {
      return new AliasAddressInfo(parcel);
    }

    public AliasAddressInfo[] createArray(int size)
    {
      return new AliasAddressInfo[size];
    }
  }
