/*
 * Pairs a question key with a yes or no answer and can be written to and rebuilt from a Parcel.
 */
package com.branezo.inky_secure.discovery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's answer to one discovery question, sent in an ArrayList as the "Answers" extra.
 */
public class DiscoveryAnswer implements Parcelable {
    public String key;
    public boolean answer;

    public DiscoveryAnswer(String key, boolean answer) {
        this.key = key;
        this.answer = answer;
    }

    DiscoveryAnswer(Parcel in) {
        // Reads in the order writeToParcel writes: the key string, then one byte where any nonzero
        // value means true.
        key = in.readString();
        answer = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeByte((byte) (answer ? 1 : 0));
    }

    public static final Parcelable.Creator CREATOR = new DiscoveryAnswerCreator();
}
