/*
 * Reads a CEPAS stored-value card over NFC and keeps an immutable snapshot of it. readCard checks
 * for NfcB, opens IsoDep, reads the purse from slot 3 through CEPASProtocol and, if asked, reads
 * the transaction history twice and requires both reads to match. Any invalid or mismatched read
 * returns null instead of a card, and the connection is closed on every exit from the try. The
 * getters then format purse fields as hex strings, split the CAN for display, or map its prefix to
 * an issuer name.
 */
package com.lorvavex.mybuskaki.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.Logger;

import java.io.IOException;
import java.util.Date;

public class CEPASCard
{
    /**
     * Raw NFC tag ID; getTagId returns this same array.
     */
    private final byte[] tagId;
    private final Date scannedAt;
    /**
     * Purse record read from slot 3; the CAN, CSN, balance and date getters all read from it.
     */
    private final CEPASPurse purse;
    /**
     * Null when readCard was called without readTransactions.
     */
    private final CEPASHistory history;

    private CEPASCard(byte[] tagId, Date scannedAt, CEPASPurse purse, CEPASHistory history)
    {
        this.tagId = tagId;
        this.scannedAt = scannedAt;
        this.purse = purse;
        this.history = history;
    }

    /**
     * Returns null, not an exception, when the purse or history is invalid or the two history
     * reads differ. I/O errors from the card go to the caller as IOException. Callers must check
     * for null.
     */
    public static CEPASCard readCard(Tag tag, boolean readTransactions) throws NonCEPASCardException, IOException
    {
        // is it a valid cepas card?
        if(!CEPASUtil.contains(tag.getTechList(), "android.nfc.tech.NfcB"))
        {
            // Tags without NfcB are rejected before any connection is attempted.
            throw new NonCEPASCardException();
        }
        IsoDep isoDep = IsoDep.get(tag);
        isoDep.connect();

        try
        {
            CEPASProtocol connector = new CEPASProtocol(isoDep);

            // read purse info
            int slotNumber = 3;    //use slot 3 for cepas card
            CEPASPurse purse = connector.getPurse(slotNumber);
            CEPASHistory history = null;
            if(readTransactions)
            {
                if(purse.isValid())
                {
                    // read purse's transaction history
                    int numberRecords = Integer.parseInt(Byte.toString(
                            purse.getLogfileRecordCount()));

                    // debug: read history files twice to check if we are reading correctly
                    Logger.debug("#: reading history records..");
                    history = connector.getHistory(slotNumber, numberRecords);

                    // read again for verification
                    Logger.debug("#: reading history records again for verification..");
                    CEPASHistory history2 = connector.getHistory(slotNumber, numberRecords);

                    // compare results
                    Logger.debug("#: number of history records to read: %d", numberRecords);
                    if(!history.isValid())
                    {
                        Logger.error("#: history is invalid: %s", history.getErrorMessage());
                        return null;
                    }
                    if(!history2.isValid())
                    {
                        Logger.error("#: history2 is invalid: %s", history2.getErrorMessage());
                        return null;
                    }

                    // The two reads must match in length and in each entry's type, timestamp,
                    // amount and data; otherwise the history is treated as unreliable.
                    if(history.getTransactions().size() != history2.getTransactions().size())
                    {
                        Logger.error("#: history size mismatch: %d vs %d", history.getTransactions().size(), history2.getTransactions().size());
                        return null;
                    }

                    for (int i = 0; i < history.getTransactions().size(); i++)
                    {
                        CEPASTransaction transaction = history.getTransactions().get(i);
                        CEPASTransaction transaction2 = history2.getTransactions().get(i);
                        if (transaction.getType() != transaction2.getType() ||
                            transaction.getTimestamp() != transaction2.getTimestamp() ||
                            transaction.getAmount() != transaction2.getAmount() ||
                            !transaction.getData().equals(transaction2.getData()))
                        {
                            Logger.error("#: history mismatch at item: %d - %d", transaction.getType(), transaction2.getType());
                            Logger.error("#: history mismatch at item: %d - %d", transaction.getTimestamp(), transaction2.getTimestamp());
                            Logger.error("#: history mismatch at item: %d - %d", transaction.getAmount(), transaction2.getAmount());
                            Logger.error("#: history mismatch at item: %s - %s", transaction.getData(), transaction2.getData());
                            return null;
                        }
                    }
                }
                else
                {
                    Logger.error("#: purse is invalid: %s", purse.getErrorMessage());
                    return null;
                }
            }

            // scannedAt records when the read finished, not any time taken from the card.
            return new CEPASCard(
                    tag.getId(),
                    new Date(),
                    purse,
                    history);
        }
        finally
        {
            if (isoDep.isConnected())
            {
                try
                {
                    isoDep.close();
                }
                catch (Exception e)
                {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Gives the same CAN hex string as getCAN.
     */
    public String getSerialNumber()
    {
        return CEPASUtil.getHexString(purse.getCAN(), "");
    }

    public String getCAN()
    {
        return CEPASUtil.getHexString(getPurse().getCAN(), "");
    }

    public String getCSN()
    {
        return CEPASUtil.getHexString(getPurse().getCSN(), "");
    }

    public int getCepasVersion()
    {
        return getPurse().getCepasVersion();
    }

    public int getBalance()
    {
        return purse.getPurseBalance();
    }

    public Date getExpiryDate()
    {
        return purse.getPurseExpiryDate();
    }

    public int getAutoLoadAmount()
    {
        return purse.getAutoLoadAmount();
    }

    public Date getCreationDate()
    {
        return purse.getPurseCreationDate();
    }

    public byte[] getTagId()
    {
        return tagId;
    }

    public Date getScannedAt()
    {
        return scannedAt;
    }

    public CEPASPurse getPurse()
    {
        return purse;
    }

    /**
     * Splits a 16-character CAN into groups of four, for example "1000123456789012" becomes "1000
     * 1234 5678 9012"; any other length is returned unchanged.
     */
    public String getCANForDisplay()
    {
        String can = getCAN();

        if(can != null && can.length() == 16)
        {
            return String.format("%s %s %s %s",
                    can.substring(0, 4),
                    can.substring(4, 8),
                    can.substring(8, 12),
                    can.substring(12));
        }

        return can;
    }

    /**
     * Picks an issuer string from the CAN's first four digits. 8000 and 8009 share the concession
     * string. A CAN that is missing, not 16 characters long, or has an unlisted prefix gives the
     * generic CEPAS issuer.
     */
    public String getIssuer(Context context)
    {
        if(getCAN() == null || getCAN().length() != 16)
        {
            return context.getString(R.string.issuer_cepas);
        }

        switch (getCAN().substring(0,4))
        {
            case "1000":
                return context.getString(R.string.issuer_ez_link);

            case "1002":
                return context.getString(R.string.issuer_ez_charms);

            case "1009":
                return context.getString(R.string.issuer_ez_link_co_brand);

            case "1111":
                return context.getString(R.string.issuer_nets_flashpay);

            case "8000":
                return context.getString(R.string.issuer_concession);

            case "8008":
                return context.getString(R.string.issuer_concession_senior);

            case "8009":
                return context.getString(R.string.issuer_concession);

            default:
                return context.getString(R.string.issuer_cepas);
        }
    }
}
