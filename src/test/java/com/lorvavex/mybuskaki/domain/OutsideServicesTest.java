/*
 * Checks the app's calls to outside services against the StubServer. An asynchronous DataMall
 * arrival request fills a one-element array from its callback, and the test polls that array. The
 * remote config fetch made during an activity start is checked for how each value is parsed,
 * clamped, ignored or kept, and how it is saved. The second test changes the shared server's
 * config and restores it in finally.
 */
package com.lorvavex.mybuskaki.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorvavex.mybuskaki.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's calls to outside services, answered by the stand-in server: bus arrivals from the
 * DataMall arrival service, and settings from remote config.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest
{
    @Test
    public void arrivalsOfAStopComeWithTheirDirectionAndMinutes()
    {
        // Only the server is needed, since this test starts no activity.
        TestHost.server();
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array lets the callback lambda store its result, because a lambda may only
        // capture effectively final locals.
        BusStopArrivalInfo[] result = {null};

        // Blk 215 (04129): 10 and 21 towards Cempaka Int, and the 225 loop
        DataMall.asyncGetBusArrivalInfo(context, "04129", null, info -> result[0] = info);
        assertTrue(TestHost.waitFor(() -> result[0] != null));
        assertEquals(0, result[0].getError());
        List<BusServiceArrivalInfo> services = result[0].getArrivalInfo();
        assertEquals(3, services.size());
        // The expected service numbers and directions, in the order the result lists them.
        String[][] expected = {{"10", "2"}, {"21", "2"}, {"225", "1"}};
        for (int i = 0; i < expected.length; i++)
        {
            BusServiceArrivalInfo service = services.get(i);
            assertEquals(expected[i][0], service.getBusService().getServiceNumber());
            assertEquals(expected[i][1], service.getDirection());
            assertEquals("In Operation", service.getStatus());

            // the server's times read in its +0800 zone: the next bus within a headway (at most
            // 15 minutes), the two after it a headway apart
            int next = service.getNextBus().getArrivalTimeInMinutes();
            // The headway is the gap between the next and the subsequent bus. For example, next 4
            // and subsequent 12 give a headway of 8, which passes next < headway, and the third
            // bus must then be 4 + 2 * 8 = 20.
            int headway = service.getSubsequentBus().getArrivalTimeInMinutes() - next;
            assertTrue(next + " " + headway, headway > 0 && headway <= 15 && next < headway);
            assertEquals(next + 2 * headway, service.getThirdBus().getArrivalTimeInMinutes());
        }
    }

    @Test
    public void remoteConfigValuesReachConfigurations()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Reads these before the start, so the assertions can compare against the values in effect
        // before remote config arrives.
        String sntpServers = Configurations.getSntpServers();
        int readTimeout = Configurations.getReadTimeout();
        String[] keys = {"latest_version", "session_timeout", "nearby_bus_stops_distance_range", "read_timeout"};
        TestHost.server().setRemoteConfig("latest_version", "1.4.0");
        TestHost.server().setRemoteConfig("session_timeout", "45");
        TestHost.server().setRemoteConfig("nearby_bus_stops_distance_range", "100");
        TestHost.server().setRemoteConfig("read_timeout", "soon");
        try
        {
            // the app start asks remote config
            TestHost.startMainActivity();
            // Waits only for latest_version, then checks the other values, taking them to be
            // applied by the same fetch.
            assertTrue(TestHost.waitFor(() -> "1.4.0".equals(Configurations.getLatestVersion())));
            assertEquals(45, Configurations.getSessionTimeoutInMinutes());
            // below the least range: raised to it
            assertEquals(200, Configurations.getNearbyBusStopsDistanceRange());
            // not a number: the value before stays
            assertEquals(readTimeout, Configurations.getReadTimeout());
            // not on the server: the app's own value stays
            assertNotNull(sntpServers);
            assertEquals(sntpServers, Configurations.getSntpServers());
            // kept for the next start
            assertEquals("1.4.0", Configurations.getString(context, "latest_version", null));
            assertEquals("45", Configurations.getString(context, "session_timeout", null));
        }
        finally
        {
            // Passes null for each changed key, then sets latest_version back to 1.3.0, so later
            // tests in the process do not see the values set here.
            for (String key : keys)
            {
                TestHost.server().setRemoteConfig(key, null);
            }
            TestHost.server().setRemoteConfig("latest_version", "1.3.0");
        }
    }
}
