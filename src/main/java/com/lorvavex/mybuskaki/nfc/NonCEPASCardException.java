/*
 * Checked exception with no message or cause; ReadCardAsyncTask treats it as an unsupported card.
 */
package com.lorvavex.mybuskaki.nfc;

/**
 * Non-CEPAS card exception<br>
 */
public class NonCEPASCardException extends Exception {
    public NonCEPASCardException() {
        super();
    }
}
