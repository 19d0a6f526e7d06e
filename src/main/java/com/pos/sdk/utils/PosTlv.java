/*
 * Packs numbers or byte arrays into TLV objects with a one-byte tag, and walks a received buffer
 * one object at a time. The cursor mPos starts at the first tag: isValidObject confirms the whole
 * object fits, getTag and getData read it, and nextObject moves mPos past its value. Calls must
 * follow that order, because getTag, getData and nextObject index the data without bounds checks
 * of their own.
 */
package com.pos.sdk.utils;

import java.util.Arrays;

/**
 * Builds and walks tag-length-value objects: a one-byte tag, a BER length (one byte below 0x80,
 * else 0x81 or 0x82 followed by the length) and the value. Numbers are stored big-endian.
 */
public class PosTlv {
    private final byte[] mData;
    private int mPos;

    public PosTlv(byte[] data) {
        mData = data;
        mPos = 0;
    }

    public static byte[] constructTlvObject(int tag, byte value) {
        return constructTlvObject(tag, new byte[] {value});
    }

    public static byte[] constructTlvObject(int tag, short value) {
        // Big-endian: 0x1234 gives the value bytes 12 34.
        return constructTlvObject(tag, new byte[] {(byte) (value >> 8), (byte) value});
    }

    public static byte[] constructTlvObject(int tag, int value) {
        return constructTlvObject(tag, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    public static byte[] constructTlvObject(int tag, byte[] value) {
        int len = value.length;
        byte[] lenBytes;
        if (len < 0x80) {
            lenBytes = new byte[] {(byte) len};
        } else if (len <= 0xFF) {
            lenBytes = new byte[] {(byte) 0x81, (byte) len};
        } else {
            lenBytes = new byte[] {(byte) 0x82, (byte) (len >> 8), (byte) len};
        }
        byte[] out = new byte[1 + lenBytes.length + len];
        // Only the low eight bits of tag are kept.
        out[0] = (byte) tag;
        System.arraycopy(lenBytes, 0, out, 1, lenBytes.length);
        System.arraycopy(value, 0, out, 1 + lenBytes.length, len);
        return out;
    }

    /**
     * True when a whole object (tag, length and all of its value) starts at the current position.
     */
    public boolean isValidObject() {
        int start = valueOffset();
        return start >= 0 && start + valueLength() <= mData.length;
    }

    public int getTag() {
        return mData[mPos] & 0xFF;
    }

    public byte[] getData() {
        int start = valueOffset();
        // Returns a copy, so the caller may change the result without touching mData.
        return Arrays.copyOfRange(mData, start, start + valueLength());
    }

    public void nextObject() {
        // Jumps to the byte after the value. Past the last object the header no longer fits, so
        // isValidObject then returns false.
        mPos = valueOffset() + valueLength();
    }

    /** Offset of the current value, or -1 when the header does not fit in the data. */
    private int valueOffset() {
        if (mData == null || mPos + 2 > mData.length) {
            return -1;
        }
        int first = mData[mPos + 1] & 0xFF;
        // A first length byte of exactly 0x80 gives extra 0, and valueLength then gives a length
        // of 0.
        int extra = first < 0x80 ? 0 : first & 0x7F;
        // Forms 0x83 and above are rejected, so at most two length bytes are read. For 01 81 C8 at
        // mPos 0, the value starts at 3 and is 200 bytes long.
        if (extra > 2 || mPos + 2 + extra > mData.length) {
            return -1;
        }
        return mPos + 2 + extra;
    }

    private int valueLength() {
        int first = mData[mPos + 1] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int len = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            // Builds the length from the extra bytes, high byte first: 82 01 2C gives 0x012C,
            // which is 300.
            len = (len << 8) | (mData[mPos + 2 + i] & 0xFF);
        }
        return len;
    }
}
