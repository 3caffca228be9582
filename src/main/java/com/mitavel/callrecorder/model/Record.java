/*
 * Holds one recording's fields and flattens them into a Parcel one by one. CREATOR reads them back
 * in exactly the order writeToParcel writes them: path, duration, a contact presence flag followed
 * by the contact's three strings, call type, date, then the favourite flag. Any change to one side
 * must be mirrored on the other, or every later read shifts.
 */
package com.mitavel.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recording file as the support package reads it: path, duration, contact, call type (0
 * outgoing, 1 incoming), date in milliseconds and the favourite flag. Parcelable so that it
 * travels in intents.
 */
public class Record implements Parcelable {
    public static final Creator<Record> CREATOR = new Creator<Record>() {
        @Override
        public Record createFromParcel(Parcel in) {
            Record record = new Record();
            record.path = in.readString();
            record.duration = in.readInt();
            // A flag of 1 means name, number and normalized number follow. Anything else leaves
            // contact null, so a Record without a contact comes back null rather than as an empty
            // Contact.
            if (in.readInt() == 1) {
                record.contact = new Contact(in.readString(), in.readString(), in.readString());
            }
            record.callType = in.readInt();
            record.date = in.readLong();
            // Only 1 reads as true; writeToParcel writes nothing but 0 or 1 here.
            record.favorite = in.readInt() == 1;
            return record;
        }

        @Override
        public Record[] newArray(int size) {
            return new Record[size];
        }
    };

    private String path;
    private int duration;
    private Contact contact;
    private int callType;
    private long date;
    private boolean favorite;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int describeContents() {
        // Nothing written holds a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(duration);
        // The flag lets a null contact skip its three strings while CREATOR still knows whether to
        // read them.
        dest.writeInt(contact == null ? 0 : 1);
        if (contact != null) {
            dest.writeString(contact.name);
            dest.writeString(contact.number);
            dest.writeString(contact.normalizedNumber);
        }
        dest.writeInt(callType);
        dest.writeLong(date);
        dest.writeInt(favorite ? 1 : 0);
    }
}
