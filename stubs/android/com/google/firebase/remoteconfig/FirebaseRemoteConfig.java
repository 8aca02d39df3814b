/*
 * Stands in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config, not served here).
 * fetchAndActivate reads the key values as one JSON object over HTTP GET from the URL in the
 * system property remoteconfig.url (default http://127.0.0.1:8765/remote-config, the test stub
 * server).
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private boolean fetchedPending = false;

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap)
    {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet())
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        return Tasks.forResult(null);
    }

    /**
     * Fetches on a background thread, then activates. The task fails with the fetch's exception.
     */
    public Task<Boolean> fetchAndActivate()
    {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject json = new JSONObject(get(System.getProperty("remoteconfig.url", "http://127.0.0.1:8765/remote-config")));
                    synchronized (FirebaseRemoteConfig.this)
                    {
                        fetched.clear();
                        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
                        {
                            String key = keys.next();
                            fetched.put(key, json.getString(key));
                        }
                        fetchedPending = true;
                    }
                    source.setResult(activateFetched());
                }
                catch (Exception e)
                {
                    source.setException(e);
                }
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    /**
     * Result true when fetched values not yet active were made active.
     */
    public Task<Boolean> activate()
    {
        return Tasks.forResult(activateFetched());
    }

    /**
     * The active value, else the default, else "".
     */
    public synchronized String getString(String key)
    {
        if (activated.containsKey(key))
            return activated.get(key);
        if (defaults.containsKey(key))
            return defaults.get(key);
        return "";
    }

    private synchronized boolean activateFetched()
    {
        if (!fetchedPending)
            return false;
        activated.clear();
        activated.putAll(fetched);
        fetchedPending = false;
        return true;
    }

    private static String get(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("remote config fetch failed: HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                return body.toString(StandardCharsets.UTF_8.name());
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
