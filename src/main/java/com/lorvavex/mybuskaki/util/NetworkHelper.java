/*
 * Runs an HTTP GET for a JSON body on a background task and delivers the parsed JSONObject, or one
 * of four error codes, to a listener on the main thread. The worker first calibrates TimeHelper.
 * On a 200 response it reads the body, takes the server's Date header as TimeHelper's reference
 * time and then parses the text. A failed attempt that ends less than 1000 ms after its request
 * started is retried once. Every exit path, success or failure, posts to the listener through a
 * main-looper Handler and returns, and the finally block releases whatever reader or connection is
 * still open.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvavex.mybuskaki.domain.Configurations;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkHelper {

    // error types
    // connection error
    public static final int CONNECTION_ERROR = 1;
    // server error
    public static final int SERVER_ERROR = 2;
    // parsing error
    public static final int PARSE_JSON_ERROR = 3;
    // unexpected error
    public static final int UNEXPECTED_ERROR = 4;

    // listener for asynchronous fetching json
    public interface OnJsonReadyListener {

        /**
         * Runs on the main thread; the Date argument is TimeHelper.getCurrentTime() read when the
         * callback runs, after the reference time was set from the response header.
         */
        void onJsonReady(JSONObject json, Date serverTime);

        /**
         * Runs on the main thread with one of the error constants above.
         */
        void onError(int errorType);
    }

    /**
     * send http request asynchronously, pass the parsed json to the listener for
     * further process
     *
     * @param context application context
     * @param uri   uri
     * @param headerParams request headers
     * @param listener listener
     */
    public static void asyncHttpGetJson(
            final Context context,
            final String uri,
            final Map<String, String> headerParams,
            final OnJsonReadyListener listener
    ) {

        // The request runs on TaskHelper's executor, so the caller's thread never blocks on
        // network I/O.
        TaskHelper.execute(new Runnable() {
            // handler for posting actions in main thread
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                // calibrate time
                TimeHelper.calibrateTime(context, false);

                // Declared outside the loop so the finally block can close them after any attempt.
                BufferedReader reader = null;
                HttpURLConnection connection = null;
                JSONObject json = null;
                // Stays 0 if an attempt fails before the timestamp is taken; for example, a
                // malformed uri throws at new URL, elapsed time is then the whole epoch in ms, far
                // above 1000, so the error is posted without a retry.
                long start = 0;

                // try request twice
                for (int i = 0; i < 2; i++) {
                    try {
                        URL url = new URL(uri);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setReadTimeout(Configurations.getReadTimeout());
                        connection.setConnectTimeout(Configurations.getConnectionTimeout());
                        connection.setRequestMethod("GET");
                        // add request header
                        for (String headerKey : headerParams.keySet()) {
                            connection.setRequestProperty(headerKey, headerParams.get(headerKey));
                        }
                        // Set after the caller's headers, so it replaces any Accept entry they
                        // supplied.
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setDoInput(true);
                        connection.setDoOutput(false);

                        Logger.debug("#: sending http request: %s", uri);
                        // Marks the start of this attempt; the retry checks measure elapsed time
                        // from here.
                        start = System.currentTimeMillis();

                        // open connection for reading response data
                        connection.connect();

                        Logger.debug("#: start receiving http response..");
                        // Only status 200 counts as success; any other code, including other 2xx
                        // codes, goes to the error branch.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            reader = new BufferedReader(
                                    new InputStreamReader(connection.getInputStream())
                            );
                            StringBuilder buffer = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // readLine strips line terminators, so a newline is put back; JSON
                                // parsing ignores that whitespace.
                                buffer.append(line).append("\n");
                            }
                            String jsonText = buffer.toString();

                            // Read while the connection is still open, because the headers come
                            // from it.
                            Date serverTime = getReferenceTime(connection.getHeaderFields());
                            Logger.debug("#: finishing reading response, reference time: %s, disconnecting..", serverTime);

                            // Updated before the listener is posted, so getCurrentTime in the
                            // callback already sees this server time.
                            TimeHelper.setReferenceTime(serverTime);
                            reader.close();
                            // Nulling after closing keeps the finally block from closing them a
                            // second time.
                            reader = null;
                            connection.disconnect();
                            connection = null;

                            Logger.debug("#: parsing response to json object..");
                            // A JSONException here is caught below; on the first attempt it too is
                            // retried if it happens within 1000 ms of start.
                            json = new JSONObject(jsonText);

                            Logger.debug("#: sending json object..");
                            // Effectively final copy so the anonymous Runnable can capture it.
                            JSONObject finalJson = json;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Listener exceptions are logged so they do not escape on the
                                    // main thread.
                                    try {
                                        listener.onJsonReady(finalJson, TimeHelper.getCurrentTime());
                                    } catch (Exception e) {
                                        Logger.error(e);
                                    }
                                }
                            });

                            // Leaves run entirely; finally still runs but finds both references
                            // null.
                            return;
                        } else {
                            Logger.error("#: http error: code: %d", connection.getResponseCode());

                            long current = System.currentTimeMillis();
                            // a failure within a second is retried once
                            if (current - start < 1000 && i < 1) {
                                Logger.debug("#: retrying..");
                                continue;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onError(SERVER_ERROR);
                                    } catch (Exception e) {
                                        Logger.error(e);
                                    }
                                }
                            });
                            return;
                        }
                    } catch (Exception e) {
                        Logger.error("#: io error: %s", e.getMessage());
                        long current = System.currentTimeMillis();
                        // Same quick-failure rule as the status branch, applied to thrown
                        // exceptions.
                        if (current - start < 1000 && i < 1) {
                            Logger.debug("#: retrying..");
                            continue;
                        }

                        // Captured for the Runnable, which picks the error code by exception type.
                        Exception finalE = e;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (finalE instanceof IOException) {
                                        listener.onError(CONNECTION_ERROR);
                                    } else if (finalE instanceof JSONException) {
                                        listener.onError(PARSE_JSON_ERROR);
                                    } else {
                                        listener.onError(UNEXPECTED_ERROR);
                                    }
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                            }
                        });
                        return;
                    } finally {
                        // Runs after every attempt, including retries and returns, releasing
                        // resources the success path did not already close.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                        if (connection != null) {
                            try {
                                connection.disconnect();
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks for a header named exactly "Date" (case-sensitive) and parses its first value; a
     * missing header, an empty list or a parse failure falls back to TimeHelper.getCurrentTime().
     */
    private static Date getReferenceTime(Map<String, List<String>> headerFields) {
        // English locale so day and month names parse whatever the device language is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZ", Locale.ENGLISH);
        try {
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                if ("Date".equals(entry.getKey())) {
                    List<String>  value = entry.getValue();
                    if (value.size() > 0) {
                        Logger.debug("#: parsing date: %s", value.get(0));
                        return dateFormat.parse(value.get(0));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        // default use current time
        return TimeHelper.getCurrentTime();
    }

    public interface NetworkStateListener {

        void onAvailable();

        void onLost();

    }
}
