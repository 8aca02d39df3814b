/*
 * Downloads two kinds of update for the app: remote settings with in-app notices, and a
 * replacement bus-info database. performUpdates fetches remote config asynchronously, applies it
 * through Configurations, then hands unread notices to an UpdateListener and marks them read.
 * updateDatabase runs an AsyncTask that downloads a zip into the app's database folder, extracts
 * its first .db entry, has DBHelper check and install it, and reports progress and a final outcome
 * to a DatabaseUpdateListener. Each step logs and catches its own exceptions, so failures reach
 * callers only as log lines or the onError callback.
 */
package com.lorvavex.mybuskaki.domain;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UpdateManager
{
    /**
     * Callback for the remote-config pass; it is only called when at least one new notice exists.
     */
    public interface UpdateListener
    {
        /**
         * Called on the activity's thread with a non-empty list; the notices are marked read only
         * after this returns.
         */
        void onNoticesAvailable(List<Notice> notices);
    }

    /**
     * Lifecycle callbacks for one database download; onBeginUpdate comes first, then zero or more
     * onUpdating calls, then exactly one of onComplete, onCancel or onError.
     */
    public interface DatabaseUpdateListener
    {
        /**
         * Receives the running task so the caller can cancel it; cancelling makes the download
         * loop stop and leads to onCancel.
         */
        void onBeginUpdate(AsyncTask task);
        /**
         * Percent from 0 to 100; only reported when the server sends a content length, plus a
         * final 100 once the download finishes.
         */
        void onUpdating(int percent);
        void onComplete();
        void onCancel();
        void onError();
    }

    /**
     * Fetches and applies remote config, then delivers new notices. It returns immediately, and
     * all real work happens in the completion callback. Errors raised while setting up the request
     * are logged and swallowed, so the caller never sees an exception. A null listener is allowed,
     * but then notices are never marked read.
     */
    public static void performUpdates(final Activity activity, final UpdateManager.UpdateListener listener)
    {
        try
        {
            // Seconds between real fetches; within this window fetchAndActivate can be served from
            // cache instead of the network.
            final long cacheExpiration = 3600;
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(cacheExpiration)
                    .build();

            // Filled by Configurations with local fallback values, so every key has a value even
            // if the fetch never succeeds.
            final HashMap<String, Object> defaultConfigMap = new HashMap<>();
            Configurations.setRemoteConfigDefaults(activity, defaultConfigMap);

            Logger.debug("#: making a request to firebase remote config server..");
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            firebaseRemoteConfig.setDefaultsAsync(defaultConfigMap);
            // Binding the listener to the activity lets the Tasks library drop the callback when
            // the activity stops, so it does not run against a finished screen.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(activity, new OnCompleteListener<Boolean>()
                    {
                        @Override
                        public void onComplete(Task<Boolean> task)
                        {
                            try
                            {
                                if (task.isSuccessful())
                                {
                                    Logger.debug("#: request succeeded, processing configurations..");
                                    firebaseRemoteConfig.activate();
                                    // Pushes the fetched values into Configurations before notices
                                    // are read, since notice loading may depend on them.
                                    Configurations.readFromRemoteConfig(activity, firebaseRemoteConfig);
                                    Configurations.print();
                                    // Notice handling has its own try so that a bad notice payload
                                    // is logged without undoing the configuration already applied.
                                    try
                                    {
                                        // Prunes the stored read-notice records before computing
                                        // which notices are new.
                                        NoticeManager.cleanupNoticesRead(activity);
                                        List<Notice> notices = NoticeManager.getNewNotices(activity);
                                        if (notices.size() > 0 && listener != null)
                                        {
                                            listener.onNoticesAvailable(notices);
                                            // Marking read comes after delivery, so a crash inside
                                            // the listener leaves the notices to be shown again on
                                            // the next run.
                                            NoticeManager.markNoticesAsRead(activity, notices);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Logger.error("#: error parsing notices: %s", e.getMessage());
                                    }
                                }
                                else
                                {
                                    Logger.error("#: request failed.");
                                }
                            }
                            catch (Exception e)
                            {
                                Logger.error(e);
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

    }

    /**
     * Starts a background download of url and returns at once. doInBackground returns 0 for
     * success, 1 for cancellation and -1 for any failure, and onPostExecute maps these codes to
     * the listener callbacks. listener must not be null, because every lifecycle hook calls it
     * directly.
     */
    public static void updateDatabase(final Context context, String url, final DatabaseUpdateListener listener)
    {
        new AsyncTask<String, Integer, Integer>()
        {

            @Override
            protected Integer doInBackground(String... params)
            {
                // These codes must match the constants in onPostExecute, which turns them into
                // callbacks.
                int completed = 0;
                int cancelled = 1;

                // The zip lands in the app's database directory; any earlier copy is removed so a
                // partial file from a previous run is never unzipped.
                File databaseTempFile = context.getDatabasePath("new_bus_info.zip");
                if(databaseTempFile.exists())
                {
                    databaseTempFile.delete();
                }

                Logger.debug("#: start downloading..");
                InputStream inputStream = null;
                OutputStream outputStream = null;
                HttpURLConnection httpUrlConnection = null;
                try
                {
                    Logger.debug("#: connecting to %s ..", params[0]);
                    URL url = new URL(params[0]);

                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    httpUrlConnection.connect();

                    // Any non-200 status, such as a redirect or 404, counts as a failure and
                    // yields onError.
                    if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    {
                        Logger.debug("#: connection failed, http response code: %d", httpUrlConnection.getResponseCode());
                        return -1;
                    }
                    // -1 when the server sends no length; progress is then skipped until the final
                    // 100.
                    int totalLength = httpUrlConnection.getContentLength();

                    Logger.debug("#: connected, file size: %d", totalLength);
                    Logger.debug("#: writing to %s", databaseTempFile.getAbsolutePath());

                    // download the file
                    inputStream = httpUrlConnection.getInputStream();
                    outputStream = new FileOutputStream(databaseTempFile);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = inputStream.read(data)) != -1)
                    {
                        // stop if the task was cancelled
                        if (isCancelled())
                        {
                            inputStream.close();
                            return cancelled;
                        }
                        total += count;

                        // publishing the progress
                        if (totalLength > 0)
                        {
                            // total is a long, so total * 100 cannot overflow; for example 2048 of
                            // 4096 bytes publishes 50.
                            publishProgress((int) (total * 100 / totalLength));
                        }
                        outputStream.write(data, 0, count);
                    }
                }
                catch (Exception e)
                {
                    Logger.error(e);
                    return -1;
                }
                finally
                {
                    try
                    {
                        {
                            if (outputStream != null)
                            {
                                outputStream.close();
                            }
                            if (inputStream != null)
                            {
                                inputStream.close();
                            }
                        }
                    }
                    catch (IOException ignored)
                    {
                    }
                    if (httpUrlConnection != null)
                    {
                        httpUrlConnection.disconnect();
                    }
                }

                // finished downloading
                try
                {
                    publishProgress(100);

                    Logger.debug("#: download completed");

                    // The extracted database goes to a separate file name; it only becomes the
                    // live database through replaceBusInfoDatabase.
                    File databaseFile = context.getDatabasePath("new_bus_info.db");

                    if(databaseFile.exists())
                    {
                        Logger.debug("#: removing temporary database file: %s", databaseFile.getAbsolutePath());
                        databaseFile.delete();
                    }

                    Logger.debug("#: unzipping %s to %s..", databaseTempFile.getAbsolutePath(), databaseFile.getAbsolutePath());
                    unzip(databaseTempFile, databaseFile);

                    Logger.debug("#: performing integrity check on %s ..", databaseFile.getAbsolutePath());
                    // Runs before replacement so that a database failing the check never replaces
                    // the working one.
                    DBHelper.checkBusInfoDatabase(context, databaseFile);

                    Logger.debug("#: replacing old database with new database ..");
                    DBHelper.replaceBusInfoDatabase(context, databaseFile);

                    Logger.debug("#: completed successfully");

                    return completed;
                }
                catch (Exception ex)
                {
                    Logger.error(ex);
                    return -1;
                }
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();

                // Runs on the UI thread before doInBackground, so the listener holds the task
                // before any progress arrives.
                listener.onBeginUpdate(this);
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                super.onProgressUpdate(values);

                listener.onUpdating(values[0]);
            }

            @Override
            protected void onPostExecute(Integer response)
            {
                // Local final ints initialised with constants are compile-time constants, which is
                // what lets them serve as case labels.
                final int completed = 0;
                final int cancelled = 1;

                switch(response)
                {
                    case completed:
                        // Posting defers each callback to the next pass of the main looper, so the
                        // listener runs after the task has fully finished its own callback.
                        new Handler().post(() -> listener.onComplete());
                        break;

                    case cancelled:
                        new Handler().post(() -> listener.onCancel());
                        break;

                    default:
                        // error
                        new Handler().post(() -> listener.onError());
                        break;
                }
            }

            // A cancelled task gets no onPostExecute from Android
            @Override
            protected void onCancelled(Integer response)
            {
                // Reuses the code dispatch, so a cancelled run reports whatever code
                // doInBackground returned, normally 1 from the download loop.
                onPostExecute(response);
            }

            // Copies the first non-directory entry whose name ends in .db to destination,
            // overwriting it. Other entries are skipped, and if nothing matches, no file is
            // written.
            private void unzip(File source, File destination) throws IOException
            {
                ZipInputStream zis = new ZipInputStream(
                        new BufferedInputStream(
                            new FileInputStream(source)));

                try
                {
                    ZipEntry entry;
                    byte[] buffer = new byte[8192];

                    while ((entry = zis.getNextEntry()) != null)
                    {
                        if(entry.isDirectory())
                        {
                            Logger.debug("#: skipping folder: %s", entry.getName());
                            continue;
                        }
                        if(!entry.getName().endsWith(".db"))
                        {
                            Logger.debug("#: skipping non db file: %s", entry.getName());
                            continue;
                        }

                        Logger.debug("#: unzipping first matched db file %s as %s", entry.getName(), destination.getAbsolutePath());

                        FileOutputStream fos = new FileOutputStream(destination);
                        try
                        {
                            int count;
                            // The zip stream's read stops at the end of the current entry, so only
                            // that entry's bytes are copied.
                            while((count = zis.read(buffer)) != -1)
                            {
                                fos.write(buffer, 0, count);
                            }
                        }
                        finally
                        {
                            fos.close();
                        }

                        // only the first one
                        break;
                    }
                }
                finally
                {
                    zis.close();
                }
            }

        }.execute(url);
    }
}
