/*
 * Builds the list of notices that apply right now from a JSON configuration string, and tracks
 * which of them the user has already read. getNotices parses the array, picks the title and
 * message that best match the device locale, and keeps only the notices whose optional date
 * window, version and database-date conditions all hold. The read state lives in one
 * comma-separated preference string of notice ids. getNewNotices subtracts that string from the
 * current notices, markNoticesAsRead appends ids to it, and cleanupNoticesRead trims it to ids
 * that are still current. Every public method catches its own exceptions, so errors are logged
 * rather than thrown.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;

import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.JSONHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;
import com.lorvavex.mybuskaki.util.VersionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {

    /**
     * Reparses the configuration and rereads the preference on every call, so callers that then
     * need the list itself should call getNewNotices directly.
     */
    public static boolean hasNewNotices(Context applicationContext) {
        return getNewNotices(applicationContext).size() > 0;
    }

    /**
     * On an exception the list collected so far is returned. Because a null notice id never equals
     * a stored id, a notice without an id is always reported as new.
     */
    public static List<Notice> getNewNotices(Context applicationContext) {
        List<Notice> lst = new ArrayList<>();

        try {
            List<Notice> notices = getNotices(applicationContext);
            String noticesRead = Preferences.getNoticesRead(applicationContext);
            // A stored value such as "a,,b" splits into "a", "", "b". The empty entry is skipped
            // by the isEmpty check below so it can never match, and an empty preference yields
            // only "", leaving every notice new.
            String[] arr = noticesRead.split(",");
            for (Notice notice : notices) {
                boolean inList = false;
                for (String s : arr) {
                    if (!s.isEmpty()) {
                        if (s.equals(notice.getId())) {
                            inList = true;
                            break;
                        }
                    }
                }
                if (!inList)
                    lst.add(notice);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }

        return lst;
    }

    public static boolean hasNotices(Context applicationContext) {
        return NoticeManager.getNotices(applicationContext).size() > 0;
    }

    /**
     * A null or empty configuration gives an empty list. A JSON error on any element ends the
     * loop, and the notices accepted before it are still returned.
     */
    public static List<Notice> getNotices(Context applicationContext) {
        List<Notice> lst = new ArrayList<>();

        try {
            String noticesString = Configurations.getNotices();
            if (noticesString == null || noticesString.isEmpty()) {
                return lst;
            }

            JSONArray arr = new JSONArray(noticesString);

            // The current time is read once, so every notice in this pass is compared against the
            // same instant.
            Date now = TimeHelper.getCurrentTime();
            long n = now.getTime();

            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);

                Notice notice = new Notice();
                notice.setId(JSONHelper.getString(obj, "id"));
                // Lookup keys go from most to least specific: for language "zh" and country "TW"
                // the code tries "title_zh_TW", then "title_zh", then plain "title". The same
                // order applies to message below.
                String s = "_" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                String s2 = "_" + Locale.getDefault().getLanguage();

                if (obj.has("title" + s))
                    notice.setTitle(JSONHelper.getString(obj, "title" + s));
                else if (obj.has("title" + s2))
                    notice.setTitle(JSONHelper.getString(obj, "title" + s2));
                else
                    notice.setTitle(JSONHelper.getString(obj, "title"));
                Logger.debug("#: title: %s", notice.getTitle());

                if (obj.has("message" + s))
                    notice.setMessage(JSONHelper.getString(obj, "message" + s));
                else if (obj.has("message" + s2))
                    notice.setMessage(JSONHelper.getString(obj, "message" + s2));
                else
                    notice.setMessage(JSONHelper.getString(obj, "message"));
                Logger.debug("#: message: %s", notice.getMessage());

                // Only fields that are present are set, so an absent field stays null and the
                // filter below treats it as no restriction. The start date is read with the time
                // string "00:00" and the end date with "23:59".
                if (obj.has("startDate")) {
                    notice.setStartDate(JSONHelper.getDate(obj, "startDate", "00:00"));
                }
                if (obj.has("endDate")) {
                    notice.setEndDate(JSONHelper.getDate(obj, "endDate", "23:59"));
                }

                if (obj.has("targetedVersion")) {
                    notice.setTargetedVersion(JSONHelper.getString(obj, "targetedVersion"));
                }

                if (obj.has("targetedDatabaseDateBefore")) {
                    notice.setTargetedDatabaseDateBefore(JSONHelper.getDate(obj, "targetedDatabaseDateBefore", null));
                }

                if (obj.has("action")) {
                    notice.setAction(JSONHelper.getString(obj, "action"));
                }

                // All four conditions must hold, and both date bounds are inclusive. The last
                // condition keeps a notice only while the bus-info database date is strictly
                // earlier than targetedDatabaseDateBefore, so equal dates hide it.
                if ((notice.getStartDate() == null || n >= notice.getStartDate().getTime())
                        && (notice.getEndDate() == null || n <= notice.getEndDate().getTime())
                        && (notice.getTargetedVersion() == null || VersionHelper.isMatchVersion(notice.getTargetedVersion()))
                        && (notice.getTargetedDatabaseDateBefore() == null || (notice.getTargetedDatabaseDateBefore().getTime() > DBHelper.getBusInfoDatabaseDate(applicationContext).getTime()))
                ) {
                    lst.add(notice);
                }
            }

        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            Logger.error("#: error setting notices from json: %s", ex.getMessage());
        }

        return lst;
    }

    /**
     * New ids are appended after the existing string without removing duplicates: a stored "a"
     * plus notices a and b becomes "a,a,b". Notices with a null id are skipped.
     */
    public static void markNoticesAsRead(Context applicationContext, List<Notice> notices) {
        try {
            StringBuilder sb = new StringBuilder();
            String noticesRead = Preferences.getNoticesRead(applicationContext);
            sb.append(noticesRead);
            for (Notice notice : notices) {
                if (notice.getId() != null) {
                    // A separator is added only when something precedes it, so an empty starting
                    // string plus notice b gives "b" rather than ",b".
                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(notice.getId());
                }
            }
            Logger.debug("#: setting notices read: %s", sb.toString());
            Preferences.setNoticesRead(applicationContext, sb.toString());
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * Keeps only the read ids that still belong to a notice returned by getNotices. For example,
     * read "a,b,c" with current notices a and c is rewritten as "a,c", which drops ids for expired
     * or filtered-out notices.
     */
    public static void cleanupNoticesRead(Context applicationContext) {
        try {
            String noticesSetting = Configurations.getNotices();
            // When the configuration string is empty, the read list is left untouched rather than
            // cleared.
            if (!noticesSetting.isEmpty()) {
                List<Notice> notices = NoticeManager.getNotices(applicationContext);
                String noticesRead = Preferences.getNoticesRead(applicationContext);

                StringBuilder sb = new StringBuilder(noticesRead.length());

                for (String id : noticesRead.split(",")) {
                    if (id.isEmpty())
                        continue;
                    boolean found = false;
                    for (Notice notice : notices) {
                        if (id.equals(notice.getId())) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        if (sb.length() > 0)
                            sb.append(',');
                        sb.append(id);
                    }
                }

                Logger.debug("#: setting notices: %s", noticesSetting);
                Logger.debug("#: setting notices read: %s", sb.toString());
                Preferences.setNoticesRead(applicationContext, sb.toString());
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }
}
