/*
 * Describes one message attachment: its kind, status, file paths, MIME type, cloud storage
 * provider, URL and size. Objects are filled either by the field-setting constructor or by
 * loadFromJson reading a JSON object. They can be passed between Android components as a
 * Parcelable, and writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.branezo.inky_secure.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class Attachment implements Parcelable{
	public int kind;
	public int status;
	public int sortIndex;
	public String mimeType;
	public String mimeSubtype;
	public String cloudProvider;
	public String filePath;
	public String fileName;
	public String localPath;
	public long size;
	public String url;
	public boolean downloaded;

	public AttachmentState adapter;


	public Attachment() {
	}


	/**
	 * The sixth argument is stored in mimeSubtype, the int size is widened to long, and downloaded
	 * starts false.
	 */
	public Attachment(int type, int status, String filePath, int fileSize, String fileType, String sender) {
		kind = type;
		this.status = status;
		this.filePath = filePath;
		size = fileSize;
		mimeType = fileType;
		mimeSubtype = sender;
		downloaded = false;
	}


	/**
	 * Each key is optional. isNull is true for both a missing key and a JSON null, so an absent
	 * value leaves its field untouched. Returns true only when every present value was read. On a
	 * failure the fields already set are kept and false is returned.
	 */
	public boolean loadFromJson(JSONObject data) {
		boolean result = false;
		
		try {
			if (!data.isNull("sort_index")) {
				sortIndex = data.getInt("sort_index");
			}

			if (!data.isNull("filename")) {
				filePath = data.getString("filename");
				// localPath starts as the same path. fileName takes the last path segment, so
				// "/a/b/report.pdf" gives "report.pdf".
				localPath = filePath;
				try {
					File file = new File(filePath);
					if(!file.exists()){

					}

					this.fileName = file.getName();
				} catch (Exception ex) {
					Log.e("File exist exception", ex.toString());
					return result;
				}

			}

			if (!data.isNull("url")) {
				url = data.getString("url");
			}

			if (!data.isNull("mime_type")) {
				mimeType = data.getString("mime_type");
			}

			if (!data.isNull("mime_subtype")) {
				mimeSubtype = data.getString("mime_subtype");
			}

			if (!data.isNull("cloud_storage_provider")) {
				cloudProvider = data.getString("cloud_storage_provider");
			}

			result = true;
		} catch (Exception e) {
			Log.e("Attachment:fromJSON", e.toString());
		}

		return result;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here is the read order in Attachment(Parcel), so adding or moving a
		// field means changing both methods.
		dest.writeString(filePath);
		dest.writeByte((byte) (downloaded ? 1 : 0));
		dest.writeString(url);
		dest.writeString(mimeSubtype);
		dest.writeString(cloudProvider);
		dest.writeInt(kind);
		dest.writeInt(status);
		dest.writeInt(sortIndex);
		dest.writeString(localPath);
		dest.writeString(fileName);
		// Goes through Java serialization, so AttachmentState must be a Serializable type.
		dest.writeSerializable(adapter);
		dest.writeLong(size);
		dest.writeString(mimeType);
	}

	
	Attachment(Parcel in) {
		filePath = in.readString();
		downloaded = in.readByte() != 0;
		url = in.readString();
		mimeSubtype = in.readString();
		cloudProvider = in.readString();
		kind = in.readInt();
		status= in.readInt();
		sortIndex= in.readInt();
		localPath = in.readString();
		fileName = in.readString();
		adapter = (AttachmentState) in.readSerializable();
		size = in.readLong();
		mimeType = in.readString();
	}

	
	/**
	 * Lets Parcel and Bundle rebuild Attachment objects, and arrays of them, from a parcel.
	 */
	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		@Override
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

}
