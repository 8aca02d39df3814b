/*
 * Stateless static helpers shared by the card reader classes; every card number is read big-endian
 * through getUnsigned, on which the signed money, date and timestamp readers build.
 */
package com.lorvavex.mybuskaki.nfc;

import java.util.Date;

/**
 * Helpers for reading CEPAS (SS 518) cards: tech list lookup, hex text and the card's number and
 * date encodings.
 */
public final class CEPASUtil
{
    /**
     * Card dates and times count from 1995-01-01 00:00 Singapore time (GMT+8), in epoch millis.
     */
    private static final long CEPAS_EPOCH = 788889600000L;

    private CEPASUtil()
    {
    }

    public static boolean contains(String[] array, String value)
    {
        // A null array or null elements never match, and since String.equals is false for null, a
        // null value is never found.
        if(array == null)
        {
            return false;
        }

        for(String item : array)
        {
            if(item != null && item.equals(value))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Two upper-case hex digits per byte, with the separator between bytes. Returns null for null
     * data.
     */
    public static String getHexString(byte[] data, String separator)
    {
        if(data == null)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < data.length; i++)
        {
            if(i > 0 && separator != null)
            {
                builder.append(separator);
            }
            // For example {0x90, 0x32} with separator " " gives "90 32", and with a null separator
            // "9032".
            builder.append(String.format("%02X", data[i] & 0xff));
        }

        return builder.toString();
    }

    /**
     * Big-endian unsigned number of length bytes (at most 4) starting at offset.
     */
    static long getUnsigned(byte[] data, int offset, int length)
    {
        long value = 0;
        for(int i = 0; i < length; i++)
        {
            // Each byte is masked to 0..255 before being shifted in, and a long holds up to 4
            // bytes without losing any; for example, 00 01 00 gives 256.
            value = (value << 8) | (data[offset + i] & 0xff);
        }

        return value;
    }

    /**
     * Big-endian 3-byte two's complement number, the card's encoding of money in cents.
     */
    static int getSigned24(byte[] data, int offset)
    {
        // Example: bytes FF FF 9C read as 0xFFFF9C; shifting left 8 and then arithmetically right
        // 8 copies bit 23 upward and gives -100 cents.
        int value = (int) getUnsigned(data, offset, 3);

        // sign-extend bit 23
        return (value << 8) >> 8;
    }

    /**
     * Date of a 2-byte day count since 1995-01-01 (midnight Singapore time).
     */
    static Date getDate(byte[] data, int offset)
    {
        // A day count of 1 gives the epoch plus 86400000 ms, one day later.
        return new Date(CEPAS_EPOCH + getUnsigned(data, offset, 2) * 86400000L);
    }

    /**
     * Epoch millis of a 4-byte second count since 1995-01-01 00:00 Singapore time.
     */
    static long getTimestamp(byte[] data, int offset)
    {
        return CEPAS_EPOCH + getUnsigned(data, offset, 4) * 1000L;
    }
}
