/*
 * Holds one chat as the app lists it. It is filled from a server JSON object or rebuilt from a
 * Parcel, and it can be written back to a Parcel. The JSON constructor and writeToParcel cover
 * different field sets, so a parcelled copy keeps only part of what the JSON gave. getOtherUserId
 * and getOtherUserName compare the chat's UserID with the active user from SessionManager to pick
 * the other side of the chat.
 */
package com.renlerex.toki.datamodel;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlerex.toki.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only Name, LastMessageUserName, LastMessage, LastMessageUserID, UserID, Distance, IsPrivate,
 * ChatID, LastUpdated, notificationCount and what opening the chat hands on (Description,
 * SecondaryID, Lat, Lon, isFollowing, pushEnabled) travel through a Parcel. The other fields come
 * back null, 0 or false.
 */
public class ChatDescription implements Parcelable {
    public String Name;
    public String Description;
    public String LastMessage;
    public String LastMessageID;
    public String LastMessageUserID;
    public String LastMessageUserName;
    public String MessageCount;
    public String UsersCount;
    public String UserID;
    public String SecondaryID;
    public String SecondaryUserName;
    public String Lat;
    public String Lon;
    public int Distance;
    public long LastUpdated;
    public boolean IsPrivate;
    public boolean IsPersonal;
    public String ChatID;
    public Drawable chatIcon;

    public String OpenedIn;
    public String NotificationText;
    public int notificationCount;

    public boolean isFollowing;
    public boolean pushEnabled;

    public ChatDescription() {

    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field in one place
     * without the other shifts every later value.
     */
    public ChatDescription(Parcel in) {
        Name = in.readString();
        LastMessageUserName = in.readString();
        LastMessage = in.readString();
        LastMessageUserID = in.readString();
        UserID = in.readString();
        Distance = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false.
        IsPrivate = in.readByte() > 0;
        ChatID = in.readString();
        LastUpdated = in.readLong();
        notificationCount = in.readInt();
        Description = in.readString();
        SecondaryID = in.readString();
        Lat = in.readString();
        Lon = in.readString();
        isFollowing = in.readByte() > 0;
        pushEnabled = in.readByte() > 0;
    }

    public static final Parcelable.Creator<ChatDescription> CREATOR = new Parcelable.Creator<ChatDescription>() {
        @Override
        public ChatDescription createFromParcel(Parcel in) {
            return new ChatDescription(in);
        }

        @Override
        public ChatDescription[] newArray(int size) {
            return new ChatDescription[size];
        }
    };

    /**
     * Every key is required: the first missing or mistyped one throws JSONException, which is
     * caught here. Fields read before it keep their values, and the rest stay at their defaults.
     */
    public ChatDescription(JSONObject jsonObject) {
        try {
            ChatID = jsonObject.getString("ChatID");
            Name = jsonObject.getString("Name");
            Description = jsonObject.getString("Description");
            LastMessage = jsonObject.getString("LastMessage");
            LastMessageUserID = jsonObject.getString("LastMessageUserID");
            LastMessageUserName = jsonObject.getString("LastMessageUserName");
            UserID = jsonObject.getString("UserID");
            SecondaryID = jsonObject.getString("SecondaryID");
            SecondaryUserName = jsonObject.getString("SecondaryUserName");
            Lat = jsonObject.getString("Lat");
            Lon = jsonObject.getString("Lon");
            Distance = jsonObject.getInt("Distance");
            // All non-digits are stripped before parsing, so a value such as "/Date(1500)/"
            // becomes 1500. A value with no digits throws NumberFormatException, which this catch
            // block does not cover.
            LastUpdated = Long.parseLong(jsonObject.getString("LastUpdated").replaceAll("\\D+",""));
            IsPrivate = jsonObject.getBoolean("IsPrivate");
            IsPersonal = jsonObject.getBoolean("IsPersonal");
            isFollowing = jsonObject.getBoolean("isFollowing");
            pushEnabled = jsonObject.getBoolean("pushEnabled");


        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Name);
        dest.writeString(LastMessageUserName);
        dest.writeString(LastMessage);
        dest.writeString(LastMessageUserID);
        dest.writeString(UserID);
        dest.writeInt(Distance);
        dest.writeByte((byte)(IsPrivate?1:0));
        dest.writeString(ChatID);
        dest.writeLong(LastUpdated);
        dest.writeInt(notificationCount);
        dest.writeString(Description);
        dest.writeString(SecondaryID);
        dest.writeString(Lat);
        dest.writeString(Lon);
        dest.writeByte((byte)(isFollowing?1:0));
        dest.writeByte((byte)(pushEnabled?1:0));
    }

    /**
     * The active id is "" when no user is set. For a personal chat whose UserID is the active
     * user, the other side is SecondaryID; in every other case, including non-personal chats, it
     * is UserID. Example: IsPersonal true, UserID "a", active user "a" and SecondaryID "b" give
     * "b".
     */
    public String getOtherUserId() {
        if (!IsPersonal || !UserID.equals(SessionManager.getInstance().userSession.getActiveUserId())) {
            return UserID;
        }
        else {
            return SecondaryID;
        }
    }

    /**
     * Unlike getOtherUserId, this ignores IsPersonal. When the active user owns the chat it
     * returns SecondaryUserName, otherwise the chat Name. SecondaryUserName is not parcelled, so a
     * copy read from a Parcel has it as null.
     */
    public String getOtherUserName() {
        if (UserID.equals(SessionManager.getInstance().userSession.getActiveUserId()))
            return SecondaryUserName;
        else
            return Name;
    }
}
