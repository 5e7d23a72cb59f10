package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Stand-in for SublimePicker's options (not served by any package registry), under the names the
 * app's callers use: a(int,int,int) is setDateParams (month zero-based), a(int,int,boolean) is
 * setTimeParams, a(String) is setRecurrenceParams and a(int) is setDisplayOptions. The static ints
 * a and b_3 are ACTIVATE_DATE_PICKER and ACTIVATE_TIME_PICKER. By default all three pickers show,
 * as in the library.
 */
public class SublimeOptions implements Parcelable {
    public static int a = 0x01;
    public static int b_3 = 0x02;
    public static int c = 0x04;

    int displayOptions = a | b_3 | c;
    int year = -1;
    int month;
    int day;
    int hour = -1;
    int minute;
    boolean is24Hour;
    String recurrenceRule;

    public SublimeOptions() {
    }

    SublimeOptions(Parcel in) {
        displayOptions = in.readInt();
        year = in.readInt();
        month = in.readInt();
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        is24Hour = in.readByte() != 0;
        recurrenceRule = in.readString();
    }

    public SublimeOptions a(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        return this;
    }

    public SublimeOptions a(int hour, int minute, boolean is24Hour) {
        this.hour = hour;
        this.minute = minute;
        this.is24Hour = is24Hour;
        return this;
    }

    public SublimeOptions a(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
        return this;
    }

    public SublimeOptions a(int displayOptions) {
        this.displayOptions = displayOptions;
        return this;
    }

    public boolean isDatePickerActive() {
        return (displayOptions & a) != 0;
    }

    public boolean isTimePickerActive() {
        return (displayOptions & b_3) != 0;
    }

    public boolean isRecurrencePickerActive() {
        return (displayOptions & c) != 0;
    }

    /**
     * The date and time asked for; fields never set keep the current ones.
     */
    public Calendar getDateTime() {
        Calendar cal = Calendar.getInstance();
        if (year >= 0)
            cal.set(year, month, day);
        if (hour >= 0) {
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
        }
        return cal;
    }

    public boolean is24HourView() {
        return is24Hour;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(displayOptions);
        dest.writeInt(year);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeByte((byte) (is24Hour ? 1 : 0));
        dest.writeString(recurrenceRule);
    }

    public static final Parcelable.Creator<SublimeOptions> CREATOR = new Parcelable.Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel source) {
            return new SublimeOptions(source);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
