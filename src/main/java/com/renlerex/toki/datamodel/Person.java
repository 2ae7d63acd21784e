/*
 * Holds a user's name, id, distance and last message time, with Parcel support for the first
 * three.
 */
package com.renlerex.toki.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class Person implements Parcelable{
    public String Name;
    public String UserID;
    public int Distance;
    public String LastMessage;

    public Person() {

    }

    /**
     * LastMessage is not parcelled, so a copy read from a Parcel has it as null.
     */
    public Person(Parcel in) {
        Name = in.readString();
        UserID = in.readString();
        Distance = in.readInt();
    }

    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Name);
        dest.writeString(UserID);
        dest.writeInt(Distance);
    }

    /**
     * Keeps only the digits of LastMessage and parses them, so "/Date(1500)/" gives 1500. A value
     * with no digits throws NumberFormatException.
     */
    public long getLastMessageDate() {
        return Long.parseLong(LastMessage.replaceAll("\\D+", ""));
    }
}
