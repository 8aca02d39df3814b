/*
 * Checks what the application start leaves behind under Robolectric, which creates the application
 * before the test body runs. The preference database file must exist with its seeded rows, and the
 * bundled bus stop data must be readable through DataMall.
 */
package com.lorvavex.mybuskaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void appStartCreatesPreferencesAndLoadsBusStops()
    {
        Context context = RuntimeEnvironment.getApplication();

        // App.onCreate has run: the preferences database holds the seeded journeys and a theme
        assertTrue(context.getDatabasePath(context.getString(R.string.db_name_pref)).exists());
        SQLiteDatabase pref = DBHelper.getPreferenceDatabase(context);
        // try-with-resources closes each cursor after its assertions.
        try (Cursor c = pref.rawQuery("select count(*) from journey", null))
        {
            c.moveToNext();
            // The seed holds exactly two journeys; changing the seed data means changing this
            // count.
            assertEquals(2, c.getInt(0));
        }
        try (Cursor c = pref.rawQuery("select value from preference where name='theme'", null))
        {
            assertTrue(c.moveToNext());
        }

        // the bus database was copied and DataMall holds its stops, leaving out the non-stop one
        assertEquals(21, DataMall.getAllBusStops(context).size());
        // Looks up a single stop by its code, to show its fields were read and not just counted.
        assertEquals("Cempaka Int", DataMall.getBusStop(context, "04009").getTitle());
    }
}
