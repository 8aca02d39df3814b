/*
 * Either carries the transactions read from a purse's log or, when the read failed, an error
 * message; isValid tells the two apart.
 */
package com.lorvavex.mybuskaki.nfc;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction log of a purse, newest record first as the card returns it. An invalid history
 * has no transactions and carries an error message.
 */
public class CEPASHistory
{
    private final boolean valid;
    private final String errorMessage;
    private final List<CEPASTransaction> transactions;

    public CEPASHistory(List<CEPASTransaction> transactions)
    {
        this.valid = true;
        this.errorMessage = null;
        // The list is kept as passed in, not copied.
        this.transactions = transactions;
    }

    public CEPASHistory(String errorMessage)
    {
        this.valid = false;
        this.errorMessage = errorMessage;
        // An empty list, never null, so callers can loop over an invalid history without a null
        // check.
        this.transactions = new ArrayList<>();
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public List<CEPASTransaction> getTransactions()
    {
        return transactions;
    }
}
