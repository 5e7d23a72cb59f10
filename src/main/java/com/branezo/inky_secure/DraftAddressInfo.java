/*
 * Draft recipient entry that adds a uid, a sort index and an address spec to the base address
 * fields, and converts to and from JSON and Parcel. readFromJson maps the JSON keys "uid",
 * "sort_index" and "addrSpec" onto those fields after the base fields, and toJson writes the same
 * keys on top of the base JSON. The Parcel constructor reads uid, sortIndex and addressSpec in
 * exactly the order writeToParcel writes them, so the two must change together.
 */
package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

import com.branezo.inky_secure.msg.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftAddressInfo
    extends Message.AddressInfo
{
  public static final Parcelable.Creator<DraftAddressInfo> CREATOR = new DraftAddressInfoCreator();
  public String addressSpec;
  public String uid;
  public int sortIndex;

  public DraftAddressInfo()
  {
  }

  DraftAddressInfo(Parcel parcel)
  {
    super(parcel);
    this.uid = parcel.readString();
    this.sortIndex = parcel.readInt();
    this.addressSpec = parcel.readString();
  }

  public DraftAddressInfo(JSONObject json)
          throws JSONException
  {
    readFromJson(json);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void readFromJson(JSONObject json)
          throws JSONException
  {
    super.readFromJson(json);
    // Missing or null keys give a null uid, a sort index of 0 and a null address spec, so an entry
    // built from sparse JSON still has defined values.
    this.uid = json.isNull("uid") ? null : json.getString("uid");
    if (json.isNull("sort_index"))
      this.sortIndex = 0;
    else
      this.sortIndex = json.getInt("sort_index");
    if (json.isNull("addrSpec"))
      this.addressSpec = null;
    else
      this.addressSpec = json.getString("addrSpec");
  }

  @Override
  public JSONObject toJson()
          throws JSONException
  {
    JSONObject json = super.toJson();
    json.put("uid", this.uid);
    json.put("sort_index", this.sortIndex);
    json.put("addrSpec", this.addressSpec);
    return json;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    super.writeToParcel(parcel, flags);
    parcel.writeString(this.uid);
    parcel.writeInt(this.sortIndex);
    parcel.writeString(this.addressSpec);
  }
}
