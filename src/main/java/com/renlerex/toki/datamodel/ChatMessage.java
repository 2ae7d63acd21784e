/*
 * Carries one chat message. URLConnectionReader builds it from a JSON line with Gson, which
 * matches JSON keys to these field names, and it can be written to and read from a Parcel.
 */
package com.renlerex.toki.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage  implements Parcelable {
    public String MessageID;
    public String ChatID;
    public String UserID;
    public String UserName;
    /**
     * Holds the message text; the field has the same name as the class.
     */
    public String ChatMessage;
    public String TimeStamp;
    public String AttachmentID;
    public String PictureText;
    public int MessageType;

    public ChatMessage() {

    }

    /**
     * Reads fields in the order writeToParcel writes them, so the two must change together.
     */
    public ChatMessage(Parcel in) {
        MessageID = in.readString();
        ChatID = in.readString();
        UserID = in.readString();
        UserName = in.readString();
        ChatMessage = in.readString();
        TimeStamp = in.readString();
        AttachmentID = in.readString();
        PictureText = in.readString();
        // MessageType is the only field written as an int; all the others are strings.
        MessageType = in.readInt();
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(MessageID);
        dest.writeString(ChatID);
        dest.writeString(UserID);
        dest.writeString(UserName);
        dest.writeString(ChatMessage);
        dest.writeString(TimeStamp);
        dest.writeString(AttachmentID);
        dest.writeString(PictureText);
        dest.writeInt(MessageType);

    }
}
