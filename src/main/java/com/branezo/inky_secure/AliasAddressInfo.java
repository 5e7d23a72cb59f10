/*
 * Address entry for an alias that adds a signature string to the friendly name and address kept by
 * Message.AddressInfo, and moves all three through a Parcel or into JSON. The Parcel constructor
 * must read fields in the order writeToParcel writes them: base fields first, then signature.
 */
package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

import com.branezo.inky_secure.msg.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class AliasAddressInfo
    extends Message.AddressInfo
{
  public static final Parcelable.Creator<AliasAddressInfo> CREATOR = new AliasAddressInfoCreator();
  public String signature;

  AliasAddressInfo(Parcel parcel)
  {
    super(parcel);
    this.signature = parcel.readString();
  }

  public AliasAddressInfo(String friendlyName, String address, String signature)
  {
    super(friendlyName, address);
    this.signature = signature;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public JSONObject toJson()
      throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("friendlyName", this.friendlyName);
    json.put("address", this.address);
    // JSONObject.put with a null value removes the key, so a null signature leaves no "signature"
    // entry in the output.
    json.put("signature", this.signature);
    return json;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    super.writeToParcel(parcel, flags);
    parcel.writeString(this.signature);
  }
}
