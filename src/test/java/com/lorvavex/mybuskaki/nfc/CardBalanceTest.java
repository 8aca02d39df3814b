/*
 * Robolectric tests of reading a transit card over NFC: two tests hand MainActivity a mock tag in
 * a new intent and check the balance dialog or the message on screen, and the third calls
 * CEPASProtocol and CEPASCard directly. Every IsoDep the app opens is served by ScriptedIsoDep,
 * which answers from the shared ANSWERS queue that script fills. Each test must therefore script
 * its answers before the code under test creates the IsoDep. The technologies given to tag decide
 * which path the app takes.
 */
package com.lorvavex.mybuskaki.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Card balance: a tag handed to MainActivity is read as a CEPAS card and shown in the balance
 * dialog, or a message tells why it could not be.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardBalanceTest.ScriptedIsoDep.class)
public class CardBalanceTest
{
    // answer to 90 32 03 00 00: balance 12.34, CAN 1009123456789012, expiry 2030-12-31, 2 log records
    private static final String PURSE = "02 01 00 04 D2 00 00 00 10 09 12 34 56 78 90 12 80 08 16 00 00 00 12 34 "
            + "33 5C 23 B9 00 00 00 00 00 00 00 00 00 00 00 00 02 00 00 00 00 00 31 FF FF 6A 36 E0 E4 22 "
            + "53 56 43 20 39 37 20 20 90 00";
    // answer to the read of both log records: a fare of 1.50, a top-up of 10.00
    private static final String HISTORY = "31 FF FF 6A 36 E0 E4 22 53 56 43 20 39 37 20 20 "
            + "75 00 03 E8 36 E0 1C 18 54 4F 50 55 50 20 20 20 90 00";

    /**
     * Each IsoDep of a tag answers the scripted responses in turn, then fails as a card taken
     * away does.
     */
    @Implements(IsoDep.class)
    public static class ScriptedIsoDep extends ShadowIsoDep
    {
        /**
         * Static, so every IsoDep of every tag drains the same queue; script clears it first so
         * answers left from an earlier scan never reach the next one.
         */
        static final Queue<byte[]> ANSWERS = new ConcurrentLinkedQueue<>();

        /**
         * Hooked in place of the IsoDep constructor, so each IsoDep.get(tag) is served from
         * ANSWERS rather than a queue of its own; a second IsoDep made during one read continues
         * where the first stopped.
         */
        @Implementation
        protected void __constructor__(Tag tag)
        {
            setTransceiveResponseQueue(ANSWERS);
        }
    }

    @Test
    public void scannedCardShowsItsBalance()
    {
        ActivityController<MainActivity> controller = TestHost.startMainActivity();
        // The default zone is saved before the change and restored in the finally block, so later
        // tests in the same JVM keep their own zone even when an assertion fails.
        TimeZone timeZone = TimeZone.getDefault();
        // a rider's phone in Singapore, where the card's dates are midnights
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try
        {
            // NFC_B together with ISO_DEP is the combination the second test shows the app asks;
            // only the purse answer is scripted here.
            scan(controller, tag(TagTechnology.NFC_B, TagTechnology.ISO_DEP), PURSE);
            // The dialog appears after newIntent returns, so the test polls until the fragment
            // exists and its view is created before reading from it.
            assertTrue(TestHost.waitFor(() -> dialog(controller) != null && dialog(controller).getView() != null));
            View view = dialog(controller).getView();
            assertEquals("$12.34", TestHost.text(view, R.id.card_balance));
            assertEquals("Expires on 31 Dec 2030", TestHost.text(view, R.id.card_expires));
            // The 16-digit card number is shown in groups of four.
            assertEquals("Serial no. 1009 1234 5678 9012", TestHost.text(view, R.id.card_can));
            assertEquals("EZ-Link co-brand card", TestHost.text(view, R.id.card_type));
        }
        finally
        {
            TimeZone.setDefault(timeZone);
        }
    }

    @Test
    public void unreadableCardsShowAMessage()
    {
        ActivityController<MainActivity> controller = TestHost.startMainActivity();
        // The whole window's view tree is searched by shows, because the message is matched by its
        // text, not found by id.
        View screen = controller.get().getWindow().getDecorView();

        // no NfcB: not a CEPAS card, the card is not even asked
        scan(controller, tag(TagTechnology.NFC_A, TagTechnology.ISO_DEP));
        // No answers are scripted for this scan, so any transceive would fail and show the
        // read-error text instead; seeing this message proves the card was turned away before
        // being asked.
        assertTrue(TestHost.waitFor(() -> shows(screen, "This card is not supported")));

        // the card refuses the purse read (file not found): no card number, so no balance either
        scan(controller, tag(TagTechnology.NFC_B, TagTechnology.ISO_DEP), "6A 82");
        // The same activity is scanned again, so waitFor must see the new text; assertNull then
        // confirms that no balance dialog was added either.
        assertTrue(TestHost.waitFor(() -> shows(screen, "There was a problem reading the card. Hold it still and try again.")));
        assertNull(dialog(controller));
    }

    @Test
    public void historyIsReadTwiceAndMustAgree() throws Exception
    {
        Tag tag = tag(TagTechnology.NFC_B, TagTechnology.ISO_DEP);
        script(HISTORY);
        // One scripted answer carries both 16-byte records, and getHistory decodes them in card
        // order.
        List<CEPASTransaction> transactions = new CEPASProtocol(IsoDep.get(tag)).getHistory(3, 2).getTransactions();
        assertEquals(2, transactions.size());
        // Amounts are in cents and signed: the fare of 1.50 is -150, the top-up of 10.00 is 1000.
        assertEquals(-150, transactions.get(0).getAmount());
        assertEquals("SVC 97", transactions.get(0).getData());
        assertEquals(1000, transactions.get(1).getAmount());
        assertEquals("TOPUP", transactions.get(1).getData());

        // readCard with true takes three answers in order: the purse, then the history twice.
        script(PURSE, HISTORY, HISTORY);
        CEPASCard card = CEPASCard.readCard(tag, true);
        assertNotNull(card);
        // 1234 cents is the $12.34 the dialog shows in the first test.
        assertEquals(1234, card.getBalance());

        // the second read differs in the top-up's amount: a garbled read gives no card
        script(PURSE, HISTORY, HISTORY.replace("75 00 03 E8", "75 00 03 E9"));
        // Only one byte of the second history read differs, yet readCard returns null rather than
        // keeping either read.
        assertNull(CEPASCard.readCard(tag, true));
    }

    private static Tag tag(int... techs)
    {
        // createMockTag needs one extras Bundle per technology at the same index; empty bundles
        // are enough for these tests.
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < techs.length; i++)
        {
            extras[i] = new Bundle();
        }
        return Tag.createMockTag(new byte[]{0x01, 0x02, 0x03, 0x04}, techs, extras, 1L);
    }

    private static void script(String... answers)
    {
        // Clearing first means a call with no answers leaves the queue empty, so the next
        // transceive fails.
        ScriptedIsoDep.ANSWERS.clear();
        for (String answer : answers)
        {
            String[] hex = answer.split(" ");
            byte[] bytes = new byte[hex.length];
            for (int i = 0; i < hex.length; i++)
            {
                // parseInt gives 0 to 255 and the cast wraps values above 7F, for example "D2" is
                // 210 and becomes -46 as a byte.
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            ScriptedIsoDep.ANSWERS.add(bytes);
        }
    }

    /** Delivers the tag as the foreground dispatch does. */
    private static void scan(ActivityController<MainActivity> controller, Tag tag, String... answers)
    {
        // Answers are queued before the intent is delivered, because the IsoDep is created while
        // the activity handles it.
        script(answers);
        // The intent goes through onNewIntent of the already running activity, as it does when the
        // activity is in front.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private static DialogFragment dialog(ActivityController<MainActivity> controller)
    {
        // Null until the activity has shown a dialog under this tag.
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("cardBalanceDialog");
    }

    private static boolean shows(View view, String text)
    {
        // Depth-first search of the view tree: true on the first TextView whose whole text equals
        // the given string, so partial matches never count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
        {
            return true;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
