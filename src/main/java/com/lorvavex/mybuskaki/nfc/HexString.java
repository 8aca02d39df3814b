/*
 * Wraps a byte array and returns that same array reference from getData, with no copy made.
 */
package com.lorvavex.mybuskaki.nfc;

public class HexString {

    private final byte[] mData;

    public HexString(byte[] data) {
        this.mData = data;
    }

    public byte[] getData() {
        return mData;
    }

}
