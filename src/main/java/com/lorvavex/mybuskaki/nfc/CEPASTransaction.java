/*
 * Decodes one log record from a shared response buffer at a given offset, so many records can be
 * read from one READ PURSE answer; the caller must ensure 16 bytes are available from that offset.
 */
package com.lorvavex.mybuskaki.nfc;

import java.nio.charset.StandardCharsets;

/**
 * One 16-byte record of the purse's transaction log: type(1), amount(3, signed cents),
 * date/time(4, seconds since 1995-01-01 Singapore time), user data(8, text).
 */
public class CEPASTransaction
{
    public static final int RECORD_LENGTH = 16;

    private final int type;
    private final int amount;
    private final long timestamp;
    private final String data;

    public CEPASTransaction(byte[] record, int offset)
    {
        this.type = record[offset] & 0xff;
        this.amount = CEPASUtil.getSigned24(record, offset + 1);
        // Bytes 1 to 3 hold the amount and 4 to 7 the time; the time is turned into epoch millis
        // at once.
        this.timestamp = CEPASUtil.getTimestamp(record, offset + 4);
        // user data is space or zero padded text
        this.data = new String(record, offset + 8, 8, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    public int getType()
    {
        return type;
    }

    /**
     * Amount in cents; debits are negative.
     */
    public int getAmount()
    {
        return amount;
    }

    /**
     * Transaction time in epoch millis.
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    public String getData()
    {
        return data;
    }
}
