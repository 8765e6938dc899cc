/*
 * One movie still, made Parcelable by hand so that stills can travel through Bundles or Intents;
 * the url is the only thing written and read back.
 */
package com.ralrilia.filmfly.film.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 剧照
 */
public class Photos implements Parcelable {

    private String url;

    public String getUrl() {
        return url;
    }

    /**
     * No file descriptors are held, so the contents flag is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    /**
     * Rebuilds a Photos from a Parcel by reading fields in the order writeToParcel wrote them,
     * here the single url string.
     */
    public static final Parcelable.Creator<Photos> CREATOR = new Parcelable.Creator<Photos>() {
        @Override
        public Photos createFromParcel(Parcel source) {
            Photos photos = new Photos();
            photos.url = source.readString();
            return photos;
        }

        @Override
        public Photos[] newArray(int size) {
            return new Photos[size];
        }
    };
}
