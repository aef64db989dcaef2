package com.quavavel.utils;

/**
 * Little-endian readers for the track blob; pos is the offset of the value's first byte.
 */
public class ParseUtils {

    public static int readByte(byte[] data, int pos) {
        return data[pos] & 0xff;
    }

    public static int readUInt16LE(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
    }

    public static int readInt16LE(byte[] data, int pos) {
        return (short) readUInt16LE(data, pos);
    }

    public static int readInt32LE(byte[] data, int pos) {
        return readUInt16LE(data, pos) | readUInt16LE(data, pos + 2) << 16;
    }

    /**
     * Same bits as readInt32LE; callers keep counts below 2^31.
     */
    public static int readUInt32LE(byte[] data, int pos) {
        return readInt32LE(data, pos);
    }
}
