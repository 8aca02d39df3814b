/*
 * Checked exception that carries a message describing a CEPAS card failure.
 */
package com.lorvavex.mybuskaki.nfc;

public class CEPASException extends Exception
{
    public CEPASException(String message)
    {
        super(message);
    }
}
