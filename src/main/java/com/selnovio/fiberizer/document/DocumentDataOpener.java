/*
 * Immutable carrier of a document's URL, MIME type, subtype and raw bytes. writeToParcel and the
 * private Parcel constructor use the same field order, and CREATOR uses that constructor to
 * rebuild an instance from a Parcel.
 */
package com.selnovio.fiberizer.document;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The raw data of a document to open, with where it comes from and its MIME type. Parcelable so
 * that a list of them travels in a Bundle.
 */
public final class DocumentDataOpener implements Parcelable {

    private final String url;
    private final String mimeType;
    private final String mimeSubtype;
    /**
     * The array is stored and returned as given, so changes a caller makes to it show through
     * getData and in later parcels.
     */
    private final byte[] data;

    public DocumentDataOpener(String url, String mimeType, String mimeSubtype, byte[] data) {
        this.url = url;
        this.mimeType = mimeType;
        this.mimeSubtype = mimeSubtype;
        this.data = data;
    }

    /**
     * The reads must match the write order in writeToParcel; swapping any two strings would put
     * values in the wrong fields.
     */
    private DocumentDataOpener(Parcel in) {
        url = in.readString();
        mimeType = in.readString();
        mimeSubtype = in.readString();
        // A null array written by writeByteArray comes back as null here.
        data = in.createByteArray();
    }

    /**
     * The document's URL with ids.
     */
    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMimeSubtype() {
        return mimeSubtype;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(mimeType);
        dest.writeString(mimeSubtype);
        dest.writeByteArray(data);
    }

    /**
     * Android finds the Creator through this public static field named CREATOR, so its name and
     * modifiers must stay.
     */
    public static final Creator<DocumentDataOpener> CREATOR = new Creator<DocumentDataOpener>() {
        @Override
        public DocumentDataOpener createFromParcel(Parcel in) {
            return new DocumentDataOpener(in);
        }

        @Override
        public DocumentDataOpener[] newArray(int size) {
            return new DocumentDataOpener[size];
        }
    };

}
