/*
 * Carries a byte buffer and its count of valid bytes across Binder as a Parcelable. writeToParcel
 * flattens buffer and then len, and CREATOR builds a new instance through readFromParcel.
 * readFromParcel uses the same order, so it can also refill an object that already exists.
 */
package com.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mutable byte buffer that a service fills as an out-parameter over Binder. len is the number of
 * valid bytes in buffer.
 */
public class PosByteArray implements Parcelable {
    public byte[] buffer;
    /**
     * len may be smaller than buffer.length, so readers take only the first len bytes, as the
     * tests do with Arrays.copyOf.
     */
    public int len;

    public PosByteArray() {
        buffer = null;
        len = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match readFromParcel and CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(buffer);
        dest.writeInt(len);
    }

    public void readFromParcel(Parcel source) {
        // Parcel.createByteArray gives null when a null array was written, so a buffer that was
        // never filled comes back as null.
        buffer = source.createByteArray();
        len = source.readInt();
    }

    public static final Parcelable.Creator<PosByteArray> CREATOR = new Parcelable.Creator<PosByteArray>() {
        public PosByteArray createFromParcel(Parcel source) {
            PosByteArray array = new PosByteArray();
            array.readFromParcel(source);
            return array;
        }

        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }
    };
}
