/*
 * Shows a CEPASCard's balance, expiry date, display CAN and issuer in a dialog with no title. The
 * card is set through the constructor and read only in onCreateView; when it is null, as after the
 * no-argument constructor, all four fields are left blank. onCreateDialog drops the title bar
 * before any content is set, and onStart sizes the window to full width and 400 dp high once the
 * window exists.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.nfc.CEPASCard;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.text.SimpleDateFormat;

/**
 * Displays card balance, expiry date, serial number and issuer.
 */
@SuppressLint("ValidFragment")
public class CardBalanceDialog extends DialogFragment {

    private CEPASCard card;

    /**
     * Leaves card null, which onCreateView shows as empty fields.
     */
    public CardBalanceDialog() {
    }

    public CardBalanceDialog(CEPASCard card) {
        this.card = card;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_card_balance, container, false);
        final TextView cardBalance = view.findViewById(R.id.card_balance);
        final TextView cardExpires = view.findViewById(R.id.card_expires);
        final TextView cardCAN = view.findViewById(R.id.card_can);
        final TextView cardType = view.findViewById(R.id.card_type);

        if (card != null) {
            // The balance is divided by 100.0 before formatting, so a balance of 1234 is passed to
            // the format string as 12.34.
            cardBalance.setText(String.format(getString(R.string.label_card_balance), card.getBalance()/100.0));
            // The date pattern comes from a string resource; SimpleDateFormat here uses the
            // default locale.
            cardExpires.setText(String.format(getString(R.string.label_card_expires_on_n), new SimpleDateFormat(getString(R.string.format_date)).format(card.getExpiryDate())));
            cardCAN.setText(String.format(getString(R.string.label_serial_no_n), card.getCANForDisplay()));
            cardType.setText(card.getIssuer(getContext()));
        } else {
            // With no card, each field gets empty text instead of a value.
            cardBalance.setText("");
            cardExpires.setText("");
            cardCAN.setText("");
            cardType.setText("");
        }
        final Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener((view1) -> dismiss());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why the title is
        // removed here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {

            // The height is given in dp and converted to pixels through MetricHelper, while the
            // width fills the parent.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 400));
            // Clearing the window background leaves only the layout's own background visible.
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
