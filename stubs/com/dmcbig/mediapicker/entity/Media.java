// Replacement for the dmcbig MediaPicker library: a picked file, known by its path. Parcelable for
// the "select_result" extra, Serializable because callers pass lists of it with putExtra.
package com.dmcbig.mediapicker.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Media implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    public String path;

    public Media(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel source) {
            return new Media(source.readString());
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
