/*
 * Tests the main activity's tabs, toolbar menu and start-up notice dialog. Each test starts
 * MainActivity through TestHost, so the stub server answers its requests. Notices come from the
 * server's "notices" remote config key, which newNoticeShowsOnceAtStart fills with NOTICE.
 * tearDown empties that key again.
 */
package com.lorvavex.mybuskaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.lorvavex.mybuskaki.domain.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Holds one notice whose start and end dates enclose any day the test runs on. Its message
     * carries HTML markup.
     */
    private static final String NOTICE = "[{\"id\":\"n1\",\"title\":\"Road works\",\"message\":\"Stops <b>moved</b>\","
            + "\"startDate\":\"2000-01-01\",\"endDate\":\"2099-12-31\"}]";

    @After
    public void tearDown()
    {
        // Runs even after a failure, because every test in the process shares one server and a
        // notice left here would reach the next test.
        TestHost.server().setRemoteConfig("notices", "[]");
    }

    @Test
    public void tabsFollowLocationTracking()
    {
        MainActivity activity = TestHost.startMainActivity().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.title_track), tabs.getTabAt(2).getText().toString());

        // With tracking off, the track tab is gone, so the count drops from 4 to 3 and index 2
        // becomes the guide tab. A new activity is started so the changed preference is read.
        Preferences.setLocationTrackingEnabled(activity.getApplicationContext(), false);
        activity = TestHost.startMainActivity().get();
        tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.title_guide), tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void optionsMenuHoldsItsFourItems()
    {
        MainActivity activity = TestHost.startMainActivity().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_item_preferences));
        assertNotNull(menu.findItem(R.id.menu_item_privacy_policy));
        assertNotNull(menu.findItem(R.id.menu_item_share));
        // with no notices, the notices item hides
        assertFalse(menu.findItem(R.id.menu_item_notices).isVisible());
    }

    @Test
    public void newNoticeShowsOnceAtStart()
    {
        TestHost.server().setRemoteConfig("notices", NOTICE);
        MainActivity activity = TestHost.startMainActivity().get();
        // Polls for up to ten seconds because the dialog appears only after the notices arrive
        // from the server.
        assertTrue(TestHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("noticeDialog") != null));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_notices).isVisible());

        // once read, the next start fetches the same notice and shows no dialog
        MainActivity next = TestHost.startMainActivity().get();
        // With a condition that never holds, waitFor simply idles for its full ten seconds. That
        // gives the second start time to show a dialog before the test asserts that none appeared.
        TestHost.waitFor(() -> false);
        assertNull(next.getSupportFragmentManager().findFragmentByTag("noticeDialog"));
    }
}
