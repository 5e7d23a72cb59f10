/*
 * Parcelable record of one server-trust question raised during discovery: the host and port, the
 * certificate's subject, issuer and fingerprint, a trust type, and warning strings. The public
 * constructor converts a trust string into a TrustLevel. writeToParcel and the Parcel constructor
 * must keep the same field order. certSetting, hostSetting, hostLabel and accepted are not
 * parcelled, so they take default values in an unparcelled copy.
 */
package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class DiscoveryQuestion implements Parcelable {
	
	String host;
	TrustLevel trustType;
	String subject;
	String issuer;
	String fingerprint;
	int port;
	/**
	 * Starts empty. The seven-argument constructor replaces it with the caller's list, and the
	 * Parcel constructor appends to it.
	 */
	ArrayList<String> warnings = new ArrayList<String>();
	ServerQuality answer;
	com.branezo.inky_secure.settings.CertificateInfo certSetting;
	com.branezo.inky_secure.settings.CertificateErrorFlags hostSetting;
	String hostLabel;
	boolean accepted;
	
	public static final Parcelable.Creator<DiscoveryQuestion> CREATOR = new Parcelable.Creator<DiscoveryQuestion>() {

		@Override
		public DiscoveryQuestion createFromParcel(Parcel source) {
			return new DiscoveryQuestion(source);
		}

		@Override
		public DiscoveryQuestion[] newArray(int size) {
			return new DiscoveryQuestion[size];
		}
	};
	
	public DiscoveryQuestion() {}
	
	public DiscoveryQuestion(String question, String trust, String sub, String root, String fprt, int unsecuredPort, ArrayList<String> notes) {
		host = question;
		// Only the exact string "ALLOWCERTIFICATE" gives TRUST_CERT; any other value, including
		// null, gives TRUST_HOST.
		if("ALLOWCERTIFICATE".equals(trust)) {
			trustType = TrustLevel.TRUST_CERT;
		} else {
			trustType = TrustLevel.TRUST_HOST;
		}
		subject = sub;
		issuer = root;
		fingerprint = fprt;
		port = unsecuredPort;
		// Keeps the caller's list object, so later changes to it show up in this question.
		warnings = notes;
	}
	
	/**
	 * Reads fields in the same order writeToParcel wrote them: five values, then port, answer, a
	 * count and that many warning strings.
	 */
	DiscoveryQuestion(Parcel source) {
		host = source.readString();
		trustType = (TrustLevel)source.readSerializable();
		subject = source.readString();
		issuer = source.readString();
		fingerprint = source.readString();
		port = source.readInt();
		answer = (ServerQuality)source.readSerializable();
		int count = source.readInt();
		for(int i = 0; i < count; i++) {
			warnings.add(source.readString());
		}
	}
	
	public String getHost() {
		return host;
	}
	
	public TrustLevel getTrustType() {
		return trustType;
	}
	
	public String getSubject() {
		return subject;
	}
	public String getIssuer() {
		return issuer;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getFingerprint() {
		return fingerprint;
	}
	
	public int getPort() {
		return port;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getWarnings() {
		return warnings;
	}
	
	public ServerQuality getAnswer() {
		return answer;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(host);
		dest.writeSerializable(trustType);
		dest.writeString(subject);
		dest.writeString(issuer);
		dest.writeString(fingerprint);
		dest.writeInt(port);
		// answer may still be null here, and writeSerializable accepts that. The warning count
		// goes first so the reader knows how many strings follow.
		dest.writeSerializable(answer);
		dest.writeInt(warnings.size());
		for(int i = 0; i < warnings.size(); i++) {
			dest.writeString(warnings.get(i));
		}
	}
}
