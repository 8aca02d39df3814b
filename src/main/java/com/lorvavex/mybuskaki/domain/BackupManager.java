/*
 * Writes and reads a zip archive holding the app's settings, bookmarks, journeys, bus stop filters
 * and journey tracking history. backup streams one JSON document into a "data.json" entry while
 * hashing its bytes with MD5, then stores the hex digest in a "digest.txt" entry. prepareRestore
 * parses such an archive into a BackupInfo tree of plain holder classes and checks the schema
 * name, the compatible version and the digest, without touching stored data. restore then applies
 * that BackupInfo to the app's stores, so callers run prepareRestore first and restore second.
 * Both backup and prepareRestore close the stream they are given.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.util.JsonWriter;

import com.lorvavex.mybuskaki.track.JourneyTrackerHistory;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.util.JSONHelper;
import com.lorvavex.mybuskaki.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupManager {
    /**
     * Written into every backup; prepareRestore rejects an archive whose schemaName differs as
     * invalid.
     */
    private static final String backupSchemaName = "com.lorvavex.mybuskaki.schema.preferences";
    /**
     * Written both as schemaVersion and as the single entry of compatibleSchemaVersions;
     * prepareRestore accepts an archive only when its compatible list contains this value, and
     * never compares schemaVersion itself.
     */
    private static final int backupSchemaVersionCode = 1;

    /**
     * Thrown by prepareRestore for any failure other than the two below, such as an unreadable
     * zip, malformed JSON or a missing required key; the cause is only logged, not attached.
     */
    public static class PrepareRestoreException extends Exception { }
    /**
     * Thrown when the schema name does not match, or when digest.txt is missing or differs from
     * the computed hash.
     */
    public static class InvalidBackupException extends Exception { }
    /**
     * Thrown when no listed compatible schema version equals the one this code supports.
     */
    public static class NotCompatibleException extends Exception { }

    /**
     * Writes a journey schedule string as a nested JSON object rather than a quoted string,
     * copying only "days", "startTime" and "endTime"; other keys are dropped. Null or "" becomes
     * JSON null, which prepareRestore reads back as a null schedule. Example:
     * {"days":["MON"],"startTime":"08:00","x":1} is written as
     * {"days":["MON"],"startTime":"08:00"}.
     */
    private static void writeJsonObjectValue(JsonWriter writer, String json) throws IOException, JSONException {
        if (json == null || "".equals(json)) {
            writer.nullValue();
        } else {
            writer.beginObject();
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("days")) {
                String name = "days";
                writer.name(name);
                writer.beginArray();
                JSONArray jsonArray = jsonObject.getJSONArray(name);
                for (int i = 0; i < jsonArray.length(); i++) {
                    writer.value(jsonArray.getString(i));
                }
                writer.endArray();
            }
            if (jsonObject.has("startTime")) {
                writer.name("startTime").value(jsonObject.getString("startTime"));
            }
            if (jsonObject.has("endTime")) {
                writer.name("endTime").value(jsonObject.getString("endTime"));
            }
            writer.endObject();
        }
    }

    /**
     * The pattern has no zone or locale set, so the stamp uses the device's default time zone; the
     * result has the form myBusKakiPref-yyyy-MM-dd-HH-mm-ss.zip.
     */
    public static String getBackupFilename() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        String formattedDate = simpleDateFormat.format(new Date());
        return String.format("myBusKakiPref-%s.zip", formattedDate);
    }

    /**
     * Emits the layout described below in a fixed order; prepareRestore reads the same keys back.
     * A failure from any store or the stream propagates, leaving a partial archive.
     */
    public static void backup(Context context, OutputStream outputStream) throws IOException, NoSuchAlgorithmException, JSONException {

        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream));
        zipOutputStream.putNextEntry(new ZipEntry("data.json"));
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The writer sits above the digest stream, which sits above the zip stream, so MD5 covers
        // exactly the uncompressed JSON bytes, the same bytes prepareRestore hashes after
        // decompression. No charset is passed, so the platform default is used; prepareRestore
        // decodes as UTF-8, which matches Android's default.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(new DigestOutputStream(zipOutputStream,md)));

        // data.json:
        // schemaName
        // schemaVersion
        // compatibleSchemaVersions: array of int
        // generatorName: `com.lorvavex.mybuskaki`
        // generatorVersion: `1.3.0`
        // backupDate: unix-epoch
        // preferences: object
        //   bookmarks: array
        //   journeys: array
        //   busStops: array
        //   journeyTrackingHistories: array
        // digest.txt: md5 hash of data.json
        writer.beginObject();
        writer.name("schemaName").value(backupSchemaName);
        writer.name("schemaVersion").value(backupSchemaVersionCode);

        writer.name("compatibleSchemaVersions");
        writer.beginArray();
        writer.value(backupSchemaVersionCode);
        writer.endArray();

        writer.name("generatorName").value("com.lorvavex.mybuskaki");
        writer.name("generatorVersion").value("1.3.0");
        // Milliseconds since the epoch; prepareRestore rebuilds a Date from this number.
        writer.name("backupDate").value(new Date().getTime());

        // preferences
        writer.name("preferences");
        writer.beginObject();   // preferences
        // Keys here do not match the getter names; prepareRestore and restore rely on these exact
        // key strings.
        writer.name("startupScreen").value(Preferences.getHomeScreen(context));
        writer.name("theme").value(Preferences.getTheme(context));
        writer.name("nightMode").value(Preferences.getNightMode(context));
        writer.name("locationTracking").value(Preferences.isLocationTrackingEnabled(context));
        writer.name("showArrivalInSeparateView").value(Preferences.isShowArrivalInSeparateView(context));
        writer.name("arrivalView").value(Preferences.getViewSelection(context));
        writer.name("arrivalRefreshFrequency").value(Preferences.getArrivalTimingRefreshRate(context));
        writer.name("arrivalAlertSchedule").value(Preferences.getArrivalAlertSchedule(context));

        // bookmarks
        writer.name("bookmarks");
        writer.beginArray();
        // Each element is cast to Bookmark below, so this relies on Bookmark.getAll returning
        // Bookmark instances. A null title is written as JSON null.
        List<BusStop> bookmarks = Bookmark.getAll(context);
        for (BusStop bs : bookmarks) {
            writer.beginObject();
            writer.name("busStopId").value(bs.getBusStopId());
            writer.name("title").value(((Bookmark)bs).getBookmarkTitle());
            writer.endObject();
        }
        writer.endArray();
        // journeys
        writer.name("journeys");
        writer.beginArray();
        // Summaries only supply ids; each journey is then loaded in full, one lookup per journey.
        List<JourneySummary> summaries = Journey.getJourneys(context);
        for (JourneySummary summary : summaries) {
            Journey journey = Journey.getJourney(context, summary.getId());
            writer.beginObject();
            writer.name("id").value(journey.getId());
            writer.name("name").value(journey.getName());
            writer.name("schedule"); writeJsonObjectValue(writer, journey.getSchedule());
            writer.name("sortCriteria").value(journey.getSortCriteria());
            writer.name("busStops");
            writer.beginArray();
            // View and filter are stored per bus stop within the journey, so each stop carries its
            // own.
            for (String busStopId : journey.getBusStops(context)) {
                writer.beginObject();
                writer.name("busStopId").value(busStopId);
                writer.name("view").value(journey.getView(busStopId));
                writer.name("filter");
                writer.beginArray();
                for (String filter : journey.getFilter(busStopId)) {
                    writer.value(filter);
                }
                writer.endArray();
                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
        }
        writer.endArray();
        // busStops
        writer.name("busStops");
        writer.beginArray();
        List<BusStopPreferenceInfo> busStopsPrefInfo = Preferences.getBusStopPreferenceInfo(context);
        for (BusStopPreferenceInfo busStopPrefInfo : busStopsPrefInfo) {
            writer.beginObject();
            writer.name("busStopId").value(busStopPrefInfo.busStopId);
            // An empty filter still produces an empty array, which matters because prepareRestore
            // requires the "filter" key for every bus stop.
            writer.name("filter");
            writer.beginArray();
            if (busStopPrefInfo.filter.size() > 0) {
                for (String filter : busStopPrefInfo.filter) {
                    writer.value(filter);
                }
            }
            writer.endArray();
            // Zero means no visit was recorded, so the key is omitted; prepareRestore treats a
            // missing key as 0.
            if (busStopPrefInfo.lastVisited != 0) {
                writer.name("lastVisited").value(busStopPrefInfo.lastVisited);
            }
            writer.endObject();
        }
        writer.endArray();
        // journeyTrackingHistories
        writer.name("journeyTrackingHistories");
        writer.beginArray();
        List<JourneyTrackerHistory> journeyTrackerHistories = JourneyTrackerHistory.getAll(context);
        for (JourneyTrackerHistory journeyTrackerHistory : journeyTrackerHistories) {
            writer.beginObject();
            // Every field of the tracker info is written; on restore missing visit counts default
            // to 1, pinned to false and timestamp to 0.
            writer.name("serviceNumber").value(journeyTrackerHistory.getJourneyTrackerInfo().getServiceNumber());
            writer.name("direction").value(journeyTrackerHistory.getJourneyTrackerInfo().getDirection());
            writer.name("fromBusStopId").value(journeyTrackerHistory.getJourneyTrackerInfo().getFromBusStopId());
            writer.name("fromBusStopVisit").value(journeyTrackerHistory.getJourneyTrackerInfo().getFromBusStopVisit());
            writer.name("toBusStopId").value(journeyTrackerHistory.getJourneyTrackerInfo().getToBusStopId());
            writer.name("toBusStopVisit").value(journeyTrackerHistory.getJourneyTrackerInfo().getToBusStopVisit());
            writer.name("sourceBusStopId").value(journeyTrackerHistory.getJourneyTrackerInfo().getSourceBusStopId());
            writer.name("sourceBusStopVisit").value(journeyTrackerHistory.getJourneyTrackerInfo().getSourceBusStopVisit());
            writer.name("destinationBusStopId").value(journeyTrackerHistory.getJourneyTrackerInfo().getDestinationBusStopId());
            writer.name("destinationBusStopVisit").value(journeyTrackerHistory.getJourneyTrackerInfo().getDestinationBusStopVisit());
            writer.name("pinned").value(journeyTrackerHistory.isPinned());
            writer.name("timestamp").value(journeyTrackerHistory.getDate().getTime());
            writer.endObject();
        }
        writer.endArray();

        writer.endObject(); // preferences
        writer.endObject(); // data

        // The OutputStreamWriter buffers characters, so without this flush the tail of the JSON
        // would not reach the digest or the entry before closeEntry, truncating data.json and
        // hashing fewer bytes. The writer is not closed, since that would close the zip stream
        // too.
        writer.flush();

        zipOutputStream.closeEntry();

        zipOutputStream.putNextEntry(new ZipEntry("digest.txt"));

        // Called only after the flush so every JSON byte is included; this also resets the digest.
        byte[] digest = md.digest();
        String digestHex = toHex(digest);

        // The hex text is ASCII, so the default charset of getBytes does not change the bytes.
        zipOutputStream.write(digestHex.getBytes());
        zipOutputStream.closeEntry();
        // Closing writes the zip central directory; without it the archive cannot be read back.
        zipOutputStream.close();

        outputStream.close();
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first, so a 16-byte MD5 yields 32
     * characters. Masking before the shift keeps the index in 0..15 for negative bytes: 0xA7 (-89)
     * gives (0xA7 & 0xF0) >> 4 = 10 -> 'A' and 0xA7 & 0x0F = 7 -> '7'.
     */
    private static String toHex(byte[] digest)
    {
        final String HEXES = "0123456789ABCDEF";

        StringBuilder hex = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Filled by prepareRestore and consumed by restore. Optional string settings stay null when
     * absent and restore skips them; locationTracking and showArrivalInSeparateView default to
     * true when absent; arrivalAlertSchedule stays 0 when absent and restore skips 0.
     */
    public static class BackupInfo {
        public String schemaName;
        public int schemaVersion;
        public final List<Integer> compatibleSchemaVersions = new ArrayList<>();
        public String startupScreen;
        public String theme;
        public String nightMode;
        public boolean locationTracking;
        public boolean showArrivalInSeparateView;
        public String arrivalView;
        public String arrivalRefreshFrequency;
        public int arrivalAlertSchedule;
        public Date backupDate;
        public final List<BookmarkBackupInfo> bookmarks = new ArrayList<>();
        public final List<JourneyBackupInfo> journeys = new ArrayList<>();
        public final List<BusStopBackupInfo> busStops = new ArrayList<>();
        public final List<JourneyTrackerHistoryBackupInfo> journeyTrackingHistories = new ArrayList<>();
    }

    public static class BookmarkBackupInfo {
        public String busStopId;
        public String title;
    }

    public static class JourneyBackupInfo {
        public String id;
        public String name;
        /**
         * JSON object text for the schedule, or null when the backup had none.
         */
        public String schedule;
        public String sortCriteria;
        public final List<JourneyBusStopBackupInfo> busStops = new ArrayList<>();
    }

    public static class JourneyBusStopBackupInfo {
        public String busStopId;
        public String view;
        public final List<String> filter = new ArrayList<>();
    }

    public static class BusStopBackupInfo {
        public String busStopId;
        public final List<String> filter = new ArrayList<>();
        /**
         * 0 means no visit; restore only sets the recent-stop time when this is non-zero.
         */
        public long lastVisited;
    }

    public static class JourneyTrackerHistoryBackupInfo {
        /**
         * Created eagerly so prepareRestore can call its setters directly.
         */
        public final JourneyTrackerInfo trackerInfo = new JourneyTrackerInfo();
        public boolean pinned;
        public long timestamp;
    }

    /**
     * Reads every zip entry in any order: "data.json" is parsed and hashed, "digest.txt" is
     * collected as text, anything else is skipped. The schema name, version and digest are checked
     * only after the whole archive is read, in that order, so a zip without data.json fails the
     * schema name check as invalid.
     */
    public static BackupInfo prepareRestore(InputStream inputStream) throws PrepareRestoreException, InvalidBackupException, NotCompatibleException {

        try {
            BackupInfo backupInfo = new BackupInfo();

            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            MessageDigest md = MessageDigest.getInstance("MD5");
            ZipEntry zipEntry;
            // Stays empty when the archive has no digest.txt, which the digest check rejects.
            String digestText = "";
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory() && zipEntry.getName().equals("data.json")) {
                    int size;
                    char[] buffer = new char[1024];
                    StringBuilder out = new StringBuilder();
                    // Hashing happens as the reader consumes the decompressed entry, matching what
                    // backup hashed. The reader is not closed, since that would close the zip
                    // stream and end the entry loop.
                    InputStreamReader inputStreamReader = new InputStreamReader(new DigestInputStream(zipInputStream, md), StandardCharsets.UTF_8);
                    while ((size = inputStreamReader.read(buffer, 0, buffer.length)) > 0) {
                         out.append(buffer, 0, size);
                    }
                    // Logs the whole JSON document at debug level.
                    Logger.debug("#: processing data.json: %s", out.toString());

                    // schemaName, schemaVersion, compatibleSchemaVersions, backupDate and
                    // preferences are required here; a missing one throws JSONException, which
                    // surfaces as PrepareRestoreException even for a non-matching schema, because
                    // the schema check runs later.
                    JSONObject data = new JSONObject(out.toString());
                    backupInfo.schemaName = data.getString("schemaName");
                    backupInfo.schemaVersion = data.getInt("schemaVersion");

                    JSONArray compatibleSchemaVersions = data.getJSONArray("compatibleSchemaVersions");
                    for (int i = 0; i < compatibleSchemaVersions.length(); i++) {
                        backupInfo.compatibleSchemaVersions.add(compatibleSchemaVersions.getInt(i));
                    }

                    backupInfo.backupDate = new Date(data.getLong("backupDate"));

                    JSONObject preferences = data.getJSONObject("preferences");
                    // Each setting is optional, so archives lacking a key still load; the field
                    // keeps its default.
                    if (preferences.has("startupScreen")) {
                        backupInfo.startupScreen = preferences.getString("startupScreen");
                    }
                    if (preferences.has("theme")) {
                        backupInfo.theme = preferences.getString("theme");
                    }
                    if (preferences.has("nightMode")) {
                        backupInfo.nightMode = preferences.getString("nightMode");
                    }
                    if (preferences.has("locationTracking")) {
                        backupInfo.locationTracking = preferences.getBoolean("locationTracking");
                    } else {
                        // not in backup: enable location tracking by default
                        backupInfo.locationTracking = true;
                    }
                    if (preferences.has("showArrivalInSeparateView")) {
                        backupInfo.showArrivalInSeparateView = preferences.getBoolean("showArrivalInSeparateView");
                    } else {
                        // not in backup: enable showArrivalInSeparateView by default
                        backupInfo.showArrivalInSeparateView = true;
                    }
                    if (preferences.has("arrivalView")) {
                        backupInfo.arrivalView = preferences.getString("arrivalView");
                    }
                    if (preferences.has("arrivalRefreshFrequency")) {
                        backupInfo.arrivalRefreshFrequency = preferences.getString("arrivalRefreshFrequency");
                    }
                    // Absent leaves 0, which restore treats as nothing to set.
                    if (preferences.has("arrivalAlertSchedule")) {
                        backupInfo.arrivalAlertSchedule = preferences.getInt("arrivalAlertSchedule");
                    }
                    if (preferences.has("bookmarks")) {
                        JSONArray bookmarks = preferences.getJSONArray("bookmarks");
                        for (int i = 0; i < bookmarks.length(); i++) {
                            JSONObject bookmark = bookmarks.getJSONObject(i);
                            BookmarkBackupInfo bookmarkInfo = new BookmarkBackupInfo();
                            bookmarkInfo.busStopId = bookmark.getString("busStopId");
                            // isNull is true both for a JSON null and for a missing key, so either
                            // gives a null title.
                            bookmarkInfo.title = bookmark.isNull("title")? null : bookmark.getString("title");
                            backupInfo.bookmarks.add(bookmarkInfo);
                        }
                    }
                    if (preferences.has("journeys")) {
                        JSONArray journeys = preferences.getJSONArray("journeys");
                        for (int i = 0; i < journeys.length(); i++) {
                            JSONObject journey = journeys.getJSONObject(i);
                            JourneyBackupInfo journeyInfo = new JourneyBackupInfo();
                            journeyInfo.id = journey.getString("id");
                            journeyInfo.name = journey.getString("name");
                            // The nested object written by writeJsonObjectValue is turned back
                            // into a string; its key order may differ from the stored text.
                            JSONObject schedule = journey.isNull("schedule")? null : journey.getJSONObject("schedule");
                            journeyInfo.schedule = schedule != null ? schedule.toString() : null;
                            // Unlike the settings, sortCriteria, busStops, and each stop's
                            // busStopId, view and filter are required; a missing one aborts the
                            // whole restore preparation.
                            journeyInfo.sortCriteria = journey.getString("sortCriteria");
                            JSONArray busStops = journey.getJSONArray("busStops");
                            for (int j = 0; j < busStops.length(); j++) {
                                JSONObject busStop = busStops.getJSONObject(j);
                                JourneyBusStopBackupInfo journeyBusStopInfo = new JourneyBusStopBackupInfo();
                                journeyBusStopInfo.busStopId = busStop.getString("busStopId");
                                journeyBusStopInfo.view = busStop.getString("view");
                                JSONArray filter = busStop.getJSONArray("filter");
                                for (int k = 0; k < filter.length(); k++) {
                                    journeyBusStopInfo.filter.add(filter.getString(k));
                                }
                                journeyInfo.busStops.add(journeyBusStopInfo);
                            }
                            backupInfo.journeys.add(journeyInfo);
                        }
                    }
                    if (preferences.has("busStops")) {
                        JSONArray busStops = preferences.getJSONArray("busStops");
                        for (int i = 0; i < busStops.length(); i++) {
                            JSONObject busStop = busStops.getJSONObject(i);
                            BusStopBackupInfo busStopInfo = new BusStopBackupInfo();
                            busStopInfo.busStopId = busStop.getString("busStopId");
                            JSONArray filter = busStop.getJSONArray("filter");
                            for (int j = 0; j < filter.length(); j++) {
                                busStopInfo.filter.add(filter.getString(j));
                            }
                            // lastVisited is only written when non-zero
                            busStopInfo.lastVisited = busStop.has("lastVisited") ? busStop.getLong("lastVisited") : 0L;
                            backupInfo.busStops.add(busStopInfo);
                        }
                    }
                    if (preferences.has("journeyTrackingHistories")) {
                        JSONArray journeyTrackerHistories = preferences.getJSONArray("journeyTrackingHistories");
                        for (int i = 0; i < journeyTrackerHistories.length(); i++) {
                            JSONObject jth = journeyTrackerHistories.getJSONObject(i);
                            JourneyTrackerHistoryBackupInfo journeyTrackerHistoryInfo = new JourneyTrackerHistoryBackupInfo();
                            // Defaults passed here fill fields missing from older entries: visit
                            // numbers 1, pinned false, timestamp 0.
                            journeyTrackerHistoryInfo.trackerInfo.setServiceNumber(JSONHelper.getString(jth, "serviceNumber"));
                            journeyTrackerHistoryInfo.trackerInfo.setDirection(JSONHelper.getString(jth, "direction"));
                            journeyTrackerHistoryInfo.trackerInfo.setFromBusStopId(JSONHelper.getString(jth, "fromBusStopId"));
                            journeyTrackerHistoryInfo.trackerInfo.setFromBusStopVisit(JSONHelper.getInt(jth, "fromBusStopVisit", 1));
                            journeyTrackerHistoryInfo.trackerInfo.setToBusStopId(JSONHelper.getString(jth, "toBusStopId"));
                            journeyTrackerHistoryInfo.trackerInfo.setToBusStopVisit(JSONHelper.getInt(jth, "toBusStopVisit", 1));
                            journeyTrackerHistoryInfo.trackerInfo.setSourceBusStopId(JSONHelper.getString(jth, "sourceBusStopId"));
                            journeyTrackerHistoryInfo.trackerInfo.setSourceBusStopVisit(JSONHelper.getInt(jth, "sourceBusStopVisit", 1));
                            journeyTrackerHistoryInfo.trackerInfo.setDestinationBusStopId(JSONHelper.getString(jth, "destinationBusStopId"));
                            journeyTrackerHistoryInfo.trackerInfo.setDestinationBusStopVisit(JSONHelper.getInt(jth, "destinationBusStopVisit", 1));
                            journeyTrackerHistoryInfo.pinned = JSONHelper.getBoolean(jth, "pinned", false);
                            journeyTrackerHistoryInfo.timestamp = JSONHelper.getLong(jth, "timestamp", 0L);
                            backupInfo.journeyTrackingHistories.add(journeyTrackerHistoryInfo);
                        }
                    }
                } else if (!zipEntry.isDirectory() && zipEntry.getName().equals("digest.txt")) {
                    // This text is not hashed, and lines are joined without separators, so a
                    // trailing newline in digest.txt does not affect the comparison. The reader is
                    // left open for the same reason as the data reader.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zipInputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        digestText += line;
                    }

                }
            }
            zipInputStream.close();

            inputStream.close();

            // schemaName is still null when data.json was absent, so that case also ends here.
            if (!backupSchemaName.equals(backupInfo.schemaName)) {
                Logger.error("#: invalid backup: schema name mismatch: %s expects: %s", backupInfo.schemaName, backupSchemaName);
                throw new InvalidBackupException();
            }
            boolean supportedVersion = false;
            // Acceptance depends on list membership, not on schemaVersion: an archive with
            // schemaVersion 2 and compatibleSchemaVersions [1, 2] passes, one with only [2] does
            // not.
            for (int compatibleSchemaVersion : backupInfo.compatibleSchemaVersions) {
                if (compatibleSchemaVersion == backupSchemaVersionCode) {
                    supportedVersion = true;
                    break;
                }
            }
            if (!supportedVersion) {
                throw new NotCompatibleException();
            }
            String digest = toHex(md.digest());
            Logger.debug("#: digest computed: %s", digest);
            Logger.debug("#: digest text: %s", digestText);
            // Exact, case-sensitive comparison against uppercase hex; a lowercase digest text
            // would be rejected.
            if (digestText.isEmpty() || !digestText.equals(digest)) {
                throw new InvalidBackupException();
            }

            return backupInfo;
        } catch (NotCompatibleException | InvalidBackupException ibe) {
            throw ibe;
        } catch (Exception e) {
            Logger.error(e);
            throw new PrepareRestoreException();
        }
    }

    /**
     * Merges a prepared BackupInfo into existing data rather than clearing it first: bookmarks are
     * added or updated, journeys are replaced by id, tracker history is added. The first exception
     * stops the sequence and returns false, with earlier steps left applied.
     */
    public static boolean restore(Context context, BackupInfo backupInfo) {
        try {
            // Preferences
            if (backupInfo.theme != null) {
                Preferences.setTheme(context, backupInfo.theme);
            }
            if (backupInfo.nightMode != null) {
                Preferences.setNightMode(context, backupInfo.nightMode);
            }
            if (backupInfo.startupScreen != null) {
                Preferences.setHomeScreen(context, backupInfo.startupScreen);
            }
            // Always written, since BackupInfo supplies true when the backup lacked these keys.
            Preferences.setLocationTrackingEnabled(context, backupInfo.locationTracking);
            Preferences.setShowArrivalInSeparateView(context, backupInfo.showArrivalInSeparateView);

            if (backupInfo.arrivalView != null) {
                Preferences.setViewSelection(context, backupInfo.arrivalView);
            }
            if (backupInfo.arrivalRefreshFrequency != null) {
                Preferences.setArrivalTimingRefreshRate(context, backupInfo.arrivalRefreshFrequency);
            }
            // 0 doubles as "absent", so a stored schedule of 0 is never restored.
            if (backupInfo.arrivalAlertSchedule != 0) {
                Preferences.setArrivalAlertSchedule(context, backupInfo.arrivalAlertSchedule);
            }

            // Bookmarks
            for (BookmarkBackupInfo bookmarkInfo : backupInfo.bookmarks) {
                // Bus stops unknown to DataMall are skipped without error.
                BusStop busStop = com.lorvavex.mybuskaki.domain.DataMall.getBusStopOrNull(context, bookmarkInfo.busStopId);
                if (busStop != null) {
                    Bookmark.addOrUpdate(context, new Bookmark(busStop, bookmarkInfo.title));
                }
            }

            // BusStops
            for (BusStopBackupInfo busStopInfo : backupInfo.busStops) {
                BusStop busStop = com.lorvavex.mybuskaki.domain.DataMall.getBusStopOrNull(context, busStopInfo.busStopId);
                if (busStop != null) {
                    // An empty filter list leaves any existing filter for that stop unchanged.
                    if (busStopInfo.filter.size() > 0) {
                        Filter.setFilter(context, busStop.getBusStopId(), busStopInfo.filter);
                    }
                    if (busStopInfo.lastVisited != 0) {
                        RecentBusStop.setLastVisitedBusStop(context, busStop.getBusStopId(), busStopInfo.lastVisited);
                    }
                }
            }

            // Journeys
            for (JourneyBackupInfo journeyInfo : backupInfo.journeys) {
                // Deleting first lets recreateJourney start from an empty journey with the same
                // id; schedule and sort criteria are then set even when null.
                Journey.deleteJourney(context, journeyInfo.id);
                Journey journey = Journey.recreateJourney(context, journeyInfo.id, journeyInfo.name);

                journey.setSchedule(context, journeyInfo.schedule);
                journey.setSortCriteria(context, journeyInfo.sortCriteria);

                // JourneyBusStops
                for (JourneyBusStopBackupInfo journeyBusStopInfo : journeyInfo.busStops) {
                    // Missing bus stops are dropped from the journey, but the journey itself is
                    // still recreated.
                    if (DataMall.existsBusStop(context, journeyBusStopInfo.busStopId)) {
                        journey.addBusStop(context, journeyBusStopInfo.busStopId);
                        journey.setView(context, journeyBusStopInfo.busStopId, journeyBusStopInfo.view);
                        journey.setFilter(context, journeyBusStopInfo.busStopId, journeyBusStopInfo.filter);
                    }
                }
            }

            // Journey Tracker History
            for (JourneyTrackerHistoryBackupInfo historyInfo : backupInfo.journeyTrackingHistories) {
                // Entries are added without checking that their bus stops exist.
                JourneyTrackerHistory.add(context, historyInfo.trackerInfo, historyInfo.pinned, historyInfo.timestamp);
            }

            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }
}
