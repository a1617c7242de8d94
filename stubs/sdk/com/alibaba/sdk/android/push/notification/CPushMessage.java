/*
 * Stand-in for the Aliyun mobile push SDK's message (com.alibaba.sdk.android.push.notification.CPushMessage),
 * which no package registry serves. The app only carries it as a Parcelable intent extra and hands
 * it back to CloudPushService, so it holds the message id, title and content.
 */
package com.alibaba.sdk.android.push.notification;

import android.os.Parcel;
import android.os.Parcelable;

public class CPushMessage implements Parcelable {
    private final String messageId;
    private final String title;
    private final String content;

    public CPushMessage(String messageId, String title, String content) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    protected CPushMessage(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public String getMessageId() {
        return messageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(title);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CPushMessage> CREATOR = new Creator<CPushMessage>() {
        @Override
        public CPushMessage createFromParcel(Parcel in) {
            return new CPushMessage(in);
        }

        @Override
        public CPushMessage[] newArray(int size) {
            return new CPushMessage[size];
        }
    };
}
