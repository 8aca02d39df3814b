/*
 * Builds READ PURSE commands, sends them through the given IsoDep and turns the answers into purse
 * and history objects. Both reads go through transceive, which logs each exchange and throws
 * CEPASException for a missing or unsuccessful status word. The public methods catch that
 * exception and return an invalid result carrying its message. Connecting the IsoDep is left to
 * the caller.
 */
package com.lorvavex.mybuskaki.nfc;

import android.nfc.tech.IsoDep;

import com.lorvavex.mybuskaki.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends CEPAS (SS 518) READ PURSE commands over a connected IsoDep. Card errors come back as an
 * invalid purse or history; only IO errors are thrown.
 */
public class CEPASProtocol
{
    private static final byte CLA = (byte) 0x90;
    private static final byte INS_READ_PURSE = (byte) 0x32;

    /**
     * At most 15 log records (240 bytes) fit in one short response.
     */
    private static final int MAX_RECORDS_PER_READ = 15;

    private final IsoDep isoDep;

    public CEPASProtocol(IsoDep isoDep)
    {
        this.isoDep = isoDep;
    }

    /**
     * Reads the purse record of the given slot. Never returns null.
     */
    public CEPASPurse getPurse(int slot) throws IOException
    {
        // A record shorter than the purse layout makes the CEPASPurse constructor throw
        // CEPASException too, so it also ends as an invalid purse here.
        try
        {
            // 90 32 P1 00 Le: Le 00 asks for the whole record
            byte[] data = transceive(new byte[]{CLA, INS_READ_PURSE, (byte) slot, 0x00, 0x00});
            return new CEPASPurse(data);
        }
        catch (CEPASException e)
        {
            Logger.error("#: error reading purse %d: %s", slot, e.getMessage());
            return new CEPASPurse(e.getMessage());
        }
    }

    /**
     * Reads recordCount records of the slot's transaction log. Never returns null.
     */
    public CEPASHistory getHistory(int slot, int recordCount) throws IOException
    {
        List<CEPASTransaction> transactions = new ArrayList<>();
        try
        {
            // Reads in chunks: for recordCount 20 the loop sends offset 0 asking 15 records (Le
            // 240), then offset 15 asking 5 records (Le 80); a count of 0 or less sends nothing
            // and yields a valid empty history.
            for(int offset = 0; offset < recordCount; offset += MAX_RECORDS_PER_READ)
            {
                int count = Math.min(MAX_RECORDS_PER_READ, recordCount - offset);

                // 90 32 P1 00 Lc=01 <first record> Le=<bytes wanted>
                byte[] data = transceive(new byte[]{CLA, INS_READ_PURSE, (byte) slot, 0x00, 0x01,
                        (byte) offset, (byte) (count * CEPASTransaction.RECORD_LENGTH)});
                // Only whole 16-byte records are parsed, so a response shorter than asked simply
                // yields fewer transactions and trailing partial bytes are ignored.
                for(int i = 0; i + CEPASTransaction.RECORD_LENGTH <= data.length; i += CEPASTransaction.RECORD_LENGTH)
                {
                    transactions.add(new CEPASTransaction(data, i));
                }
            }
        }
        catch (CEPASException e)
        {
            Logger.error("#: error reading history of purse %d: %s", slot, e.getMessage());
            // A card error on any chunk discards the records already read from earlier chunks.
            return new CEPASHistory(e.getMessage());
        }

        return new CEPASHistory(transactions);
    }

    /**
     * Sends a command and returns the response without its status word; any status word other
     * than 90 00 is a card error.
     */
    private byte[] transceive(byte[] command) throws IOException, CEPASException
    {
        Logger.debug("#: cepas command: %s", CEPASUtil.getHexString(command, " "));
        byte[] response = isoDep.transceive(command);
        Logger.debug("#: cepas response: %s", CEPASUtil.getHexString(response, " "));

        if(response == null || response.length < 2)
        {
            throw new CEPASException("no status word in response");
        }

        // The status word is the response's last two bytes, masked to 0..255.
        int sw1 = response[response.length - 2] & 0xff;
        int sw2 = response[response.length - 1] & 0xff;
        if(sw1 != 0x90 || sw2 != 0x00)
        {
            throw new CEPASException(String.format("card error: %02X %02X", sw1, sw2));
        }

        return Arrays.copyOf(response, response.length - 2);
    }
}
