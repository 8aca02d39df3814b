/*
 * Parses the answer to READ PURSE into fixed fields in its constructor, or stands for a failed
 * read when built from an error message. Multi-byte numbers and dates are decoded through
 * CEPASUtil. The byte arrays are copied out, so the object does not depend on the response buffer
 * afterwards.
 */
package com.lorvavex.mybuskaki.nfc;

import java.util.Arrays;
import java.util.Date;

/**
 * Purse record of a CEPAS card as answered by READ PURSE. Layout (SS 518): version(1), status(1),
 * balance(3, signed cents), autoload amount(3), CAN(8), CSN(8), expiry date(2), creation date(2),
 * last credit TRP(4), last credit header(8), logfile record count(1), issuer data length(1), ...
 * An invalid purse carries only an error message.
 */
public class CEPASPurse
{
    /**
     * Bytes needed up to and including the logfile record count.
     */
    private static final int MIN_LENGTH = 41;

    private final boolean valid;
    private final String errorMessage;
    private final int cepasVersion;
    private final int purseBalance;
    private final int autoLoadAmount;
    private final byte[] can;
    private final byte[] csn;
    private final Date purseExpiryDate;
    private final Date purseCreationDate;
    private final byte logfileRecordCount;

    public CEPASPurse(byte[] data) throws CEPASException
    {
        // 41 bytes is the sum of the layout up to the record count: 1+1+3+3+8+8+2+2+4+8 = 40 bytes
        // come before it, which puts the count at index 40.
        if(data.length < MIN_LENGTH)
        {
            throw new CEPASException(String.format("purse record too short: %d bytes", data.length));
        }

        this.valid = true;
        this.errorMessage = null;
        // The status byte at index 1 and the last credit fields at indexes 28 to 39 are not
        // decoded.
        this.cepasVersion = data[0] & 0xff;
        this.purseBalance = CEPASUtil.getSigned24(data, 2);
        this.autoLoadAmount = CEPASUtil.getSigned24(data, 5);
        // CAN is bytes 8 to 15 and CSN bytes 16 to 23; copyOfRange takes an exclusive end index.
        this.can = Arrays.copyOfRange(data, 8, 16);
        this.csn = Arrays.copyOfRange(data, 16, 24);
        this.purseExpiryDate = CEPASUtil.getDate(data, 24);
        this.purseCreationDate = CEPASUtil.getDate(data, 26);
        this.logfileRecordCount = data[40];
    }

    public CEPASPurse(String errorMessage)
    {
        this.valid = false;
        this.errorMessage = errorMessage;
        // All numbers are 0 and every reference null in an invalid purse, so callers should check
        // isValid before reading them.
        this.cepasVersion = 0;
        this.purseBalance = 0;
        this.autoLoadAmount = 0;
        this.can = null;
        this.csn = null;
        this.purseExpiryDate = null;
        this.purseCreationDate = null;
        this.logfileRecordCount = 0;
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public int getCepasVersion()
    {
        return cepasVersion;
    }

    /**
     * Balance in cents; negative when the purse is overdrawn.
     */
    public int getPurseBalance()
    {
        return purseBalance;
    }

    /**
     * Autoload amount in cents.
     */
    public int getAutoLoadAmount()
    {
        return autoLoadAmount;
    }

    /**
     * Card application number, 8 bytes; null when invalid.
     */
    public byte[] getCAN()
    {
        return can;
    }

    /**
     * Card serial number, 8 bytes; null when invalid.
     */
    public byte[] getCSN()
    {
        return csn;
    }

    public Date getPurseExpiryDate()
    {
        return purseExpiryDate;
    }

    public Date getPurseCreationDate()
    {
        return purseCreationDate;
    }

    /**
     * Number of records in the transaction log.
     */
    public byte getLogfileRecordCount()
    {
        return logfileRecordCount;
    }
}
