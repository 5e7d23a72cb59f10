/*
 * Invitation address entry carrying an account uid and three flags on top of the base address
 * fields. The Parcel path stores each flag as one byte, 1 for true and 0 for false, and reads them
 * back in the exact write order: hasPublicKey, enabled, accountUid, verified. JSON input sets only
 * hasPublicKey and accountUid, and toJson nests the base JSON under "address_info" beside
 * "account_uid".
 */
package com.branezo.inky_secure;

import android.os.Parcel;
import android.os.Parcelable;

import com.branezo.inky_secure.msg.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteAddressInfo
  extends Message.AddressInfo
{

  public static final Parcelable.Creator<InviteAddressInfo> CREATOR = new InviteAddressInfoCreator();
  public String accountUid;
  public boolean enabled;
  public boolean hasPublicKey;
  public boolean verified;

  public InviteAddressInfo()
  {
  }

  InviteAddressInfo(Parcel parcel)
  {
    super(parcel);
    this.hasPublicKey = parcel.readByte() != 0;
    this.enabled = parcel.readByte() != 0;
    this.accountUid = parcel.readString();
    this.verified = parcel.readByte() != 0;
  }

  public InviteAddressInfo(JSONObject json)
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
    // A null object leaves every field as it was, so the JSON constructor then yields an entry
    // with default values: null strings and false flags.
    if (json != null)
    {
      super.readFromJson(json);
      this.hasPublicKey = (!json.isNull("has_public_key")) && (json.getBoolean("has_public_key"));
      this.accountUid = json.isNull("account_uid") ? null : json.getString("account_uid");
    }
  }

  @Override
  public JSONObject toJson()
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("address_info", super.toJson());
    json.put("account_uid", this.accountUid);
    return json;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    super.writeToParcel(parcel, flags);
    parcel.writeByte(this.hasPublicKey ? (byte) 1 : (byte) 0);
    parcel.writeByte(this.enabled ? (byte) 1 : (byte) 0);
    parcel.writeString(this.accountUid);
    parcel.writeByte(this.verified ? (byte) 1 : (byte) 0);
  }
}
