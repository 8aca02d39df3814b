/*
 * Reads a card from an NFC tag off the main thread and hands the result to a listener on the UI
 * thread. onPreExecute clears the result fields, doInBackground fills them, and onPostExecute
 * reports them. An IO failure or a blank CAN gives a null card with the flag false; a non-CEPAS
 * card gives null with the flag true.
 */
package com.lorvavex.mybuskaki.nfc;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.lorvavex.mybuskaki.util.Logger;

import java.io.IOException;

public class ReadCardAsyncTask extends AsyncTask<Void, Void, Void> {

    public interface onCardReadListener {
        void onCardRead(CEPASCard card, boolean unknownCard);
    }

    private final Tag tag;
    private final onCardReadListener listener;
    private CEPASCard card;
    private boolean unknownCard;

    public ReadCardAsyncTask(Tag tag, onCardReadListener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // Reset
        this.card = null;
        this.unknownCard = false;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // Process card data
            this.card = CEPASCard.readCard(tag, false);
            // A card without a usable CAN is reported the same way as a failed read.
            if (this.card != null && (this.card.getCAN() == null || this.card.getCAN().isBlank())) {
                this.card = null;
            }
        } catch (IOException e) {
            Logger.debug("#: IO error reading card");
        } catch (NonCEPASCardException e) {
            Logger.debug("#: unsupported card");
            unknownCard = true;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        listener.onCardRead(this.card, this.unknownCard);
    }

}
