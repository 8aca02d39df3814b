package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.text.TextUtils;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.CalendarHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds first and last bus timings per day type as "hhmm" strings, plus frequency text, and turns
 * them into display text and a last-bus check for the current time.
 */
public class BusServiceInfo {

    // Members

    // First bus timing formatted as hhmm
    private String weekdayFirstBusTiming;
    // Last bus timing formatted as hhmm
    private String weekdayLastBusTiming;
    // First bus timing formatted as hhmm
    private String saturdayFirstBusTiming;
    // Last bus timing formatted as hhmm
    private String saturdayLastBusTiming;
    // First bus timing formatted as hhmm
    private String sundayFirstBusTiming;
    // Last bus timing formatted as hhmm
    private String sundayLastBusTiming;
    private String amPeekFrequency;
    private String amOffPeekFrequency;
    private String pmPeekFrequency;
    private String pmOffPeekFrequency;

    // Methods

    // tobe used to format hour and minute from bus timing for display purpose
    public static String formatTimeForDisplay(String timing) {

        // Only exact four-character "hhmm" values are formatted; anything else shows "-". The hour
        // must be digits, because parseInt throws otherwise.
        if (timing == null || timing.length() != 4) {
            return "-";
        }

        String time;

        String hour = timing.substring(0, 2);
        String minute = timing.substring(2);

        if (hour.startsWith("0")) {
            hour = hour.substring(1, hour.length());  // Remove leading zero
        }

        int intHour = Integer.parseInt(hour);

        String meridian = "am";

        // Examples: "0930" gives "9:30am", "1200" gives "12pm", "1345" gives "1:45pm", "0000"
        // gives "12am". An hour of 24 keeps "am" because intHour stays 12, so "2415" gives
        // "12:15am".
        if (intHour >= 12) {
            intHour -= 12;

            if (intHour < 12) {
                meridian = "pm";
            }
        }

        if (intHour == 0) {
            intHour = 12;
        }

        // Whole hours drop the minutes, so "0800" shows as "8am".
        if (minute.equals("00")) {
            time = intHour + meridian;
        } else {
            time = intHour + ":" + minute + meridian;
        }

        return time;
    }

    /**
     * Returns null for null, empty or "-" input, or for text SimpleDateFormat cannot parse. The
     * Date holds only the parsed hour and minute, with no real calendar day.
     */
    public static Date parseTime(String timing) {

        // Ignore invalid timings
        try {
            if (timing != null && !timing.isEmpty() && !timing.equals("-")) {
                SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
                return sdf.parse(timing);
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Hour of an "hhmm" string, e.g. "0930" gives 9. Returns -1 when the text is empty or not four
     * characters. Non-digit hours make parseInt throw.
     */
    public static int getTimeHour(String timeOnly) {

        int hour = -1;

        if (!TextUtils.isEmpty(timeOnly) && timeOnly.length() == 4) {
            String hourText = timeOnly.substring(0, 2);

            if (hourText.startsWith("0")) {
                hourText = hourText.substring(1);  // Remove leading zero
            }

            hour = Integer.parseInt(hourText);
        }

        return hour;
    }

    /**
     * Minute of an "hhmm" string, e.g. "0905" gives 5. Returns -1 under the same conditions as
     * getTimeHour.
     */
    public static int getTimeMinute(String timeOnly) {

        int minute = -1;

        if (!TextUtils.isEmpty(timeOnly) && timeOnly.length() == 4) {
            String minuteText = timeOnly.substring(2);

            if (minuteText.startsWith("0")) {
                minuteText = minuteText.substring(1);  // Remove leading zero
            }

            minute = Integer.parseInt(minuteText);
        }

        return minute;
    }

    /**
     * Examples: "05-10" gives "5 - 10 min", "08" and "08-08" give "8 min", "00-12" gives "12 min",
     * "00-00" gives "". Null or empty input gives "".
     */
    public static String formatFrequencyForDisplay(String freq) {

        String res = "";

        if (!TextUtils.isEmpty(freq)) {
            try {
                // "-" alone means no frequency to show
                if (freq.trim().equals("-")) {
                    res = "";
                } else {
                    // With no "-" the single value serves as both minimum and maximum.
                    String[] arr = freq.split("-");
                    String freqMin = arr[0].trim();
                    String freqMax = freqMin;

                    if (arr.length > 1) {
                        freqMax = arr[1].trim();
                    }

                    // Only one leading zero is stripped, so "00" becomes "0" and is caught by the
                    // zero check below.
                    if (freqMin.startsWith("0")) {
                        freqMin = freqMin.substring(1);
                    }

                    if (freqMax.startsWith("0")) {
                        freqMax = freqMax.substring(1);
                    }

                    // A zero minimum falls back to the maximum
                    if (freqMin.equals("0")) {
                        if (freqMax.equals("0")) {
                            return "";
                        }
                        freqMin = freqMax;
                    }

                    if (freqMin.equals(freqMax)) {
                        res = freqMin + " min";
                    } else {
                        res = freqMin + " - " + freqMax + " min";
                    }
                }
            } catch (Exception e) {
                // Unparsable frequency is not displayed
                res = "";
            }
        }

        return res;
    }

    // return true if no more bus served
    public boolean overLastBusTiming() {

        boolean overLastBus = true;

        Calendar cal = Calendar.getInstance();
        cal.setTime(TimeHelper.getCurrentTime());
        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);
        String lastBusTiming;

        // Check last bus timing by today
        if (currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY) {
            lastBusTiming = getWeekdayLastBusTiming();
        } else if (currentDay == Calendar.SATURDAY) {
            lastBusTiming = getSaturdayLastBusTiming();
        } else {
            // Sunday
            lastBusTiming = getSundayLastBusTiming();
        }

        // Get last bus timing hour
        int lastHour = getTimeHour(lastBusTiming);
        int lastMinute = getTimeMinute(lastBusTiming);
        boolean ok = (lastHour != -1 && lastMinute != -1);

        if (ok) {
            // Between 06:00 and 18:59 it is treated as over the last bus timing
            if (currentHour > 5 && currentHour < 19) {
                overLastBus = true;
            } else {
                // Hour 5 splits the day into an after-midnight side (below 5) and an evening side
                // (above 5). An hour of exactly 5, for now or for the last bus, matches neither
                // side and falls to the cross-midnight branch, which gives true.
                if ((lastHour < 5 && currentHour < 5) || (lastHour > 5 && currentHour > 5)) {
                    // Now and bus timing are on the same side of midnite
                    if (currentHour == lastHour) {
                        // Lasttiming is same hour, check next minute of last timing
                        overLastBus = (currentMinute > lastMinute);

                        Logger.debug("#: timing same hour, check hour: over timing: %s", overLastBus);
                    } else {
                        // Lasttiming is different hour
                        overLastBus = (currentHour > lastHour);

                        Logger.debug("#: timing same region, check hour: over timing: %s", overLastBus);
                    }
                } else {
                    // Now is before midnite but bus timing is after midnite
                    if (lastHour < 5 && currentHour > 5) {
                        overLastBus = false;

                        Logger.debug("#: bus timing is midnite, now is before midnite, over timing: false");
                    } else {
                        // Now is after midnite but bus timing is before midnite
                        // bus has stopped served
                        overLastBus = true;

                        Logger.debug("#: bus timing before midnite, now after midnite, over timing: true");
                    }
                }
            }
        } else {
            // No last bus timing obtained
            overLastBus = true;

            Logger.debug("overLastBusTiming(): no last bus timing, over timing: true");
        }

        return overLastBus;
    }

    /**
     * Returns an empty string when no day type has a first timing.
     */
    public String getSummary(Context context) {

        String weekdayFirstTiming = formatTimeForDisplay(getWeekdayFirstBusTiming());
        String weekdayLastTiming = formatTimeForDisplay(getWeekdayLastBusTiming());
        String saturdayFirstTiming = formatTimeForDisplay(getSaturdayFirstBusTiming());
        String saturdayLastTiming = formatTimeForDisplay(getSaturdayLastBusTiming());
        String sundayFirstTiming = formatTimeForDisplay(getSundayFirstBusTiming());
        String sundayLastTiming = formatTimeForDisplay(getSundayLastBusTiming());

        StringBuilder res = new StringBuilder();

        // These flags record days already covered by an earlier merged line, so they are not
        // listed again.
        boolean saturday = false;
        boolean sunday = false;

        // A day type is listed only when its first timing is present. Its last timing may still
        // show as "-".
        if (!weekdayFirstTiming.equals("-")) {
            // Check if weekday and saturday same days
            if (weekdayFirstTiming.equals(saturdayFirstTiming) && weekdayLastTiming.equals(saturdayLastTiming)) {
                // Check if weekday, saturday and sunday same days
                if (weekdayFirstTiming.equals(sundayFirstTiming) && weekdayLastTiming.equals(sundayLastTiming)) {
                    String value = String.format(context.getString(R.string.label_everyday_timings), weekdayFirstTiming, weekdayLastTiming);

                    saturday = true;
                    sunday = true;

                    res.append(value);
                    res.append("\n");
                } else {
                    // Weekday and Saturday same days
                    String value = String.format(context.getString(R.string.label_mon_sat_timings), weekdayFirstTiming, weekdayLastTiming);

                    saturday = true;

                    res.append(value);
                    res.append("\n");
                }
            } else {
                // Check if weekday and sunday same days
                if (weekdayFirstTiming.equals(sundayFirstTiming) && weekdayLastTiming.equals(sundayLastTiming)) {
                    String value = String.format(context.getString(R.string.label_weekdays_sun_ph_timings), weekdayFirstTiming, weekdayLastTiming);

                    sunday = true;

                    res.append(value);
                    res.append("\n");
                } else {
                    // weekday only
                    String value = String.format(context.getString(R.string.label_weekdays_timings), weekdayFirstTiming, weekdayLastTiming);

                    res.append(value);
                    res.append("\n");
                }
            }
        }

        if (!saturday && !saturdayFirstTiming.equals("-")) {
            // check if Sat and Sun same days
            if (saturdayFirstTiming.equals(sundayFirstTiming) && saturdayLastTiming.equals(sundayLastTiming)) {
                // Sat and Sun same days
                String value = String.format(context.getString(R.string.label_weekend_timings), saturdayFirstTiming, saturdayLastTiming);

                sunday = true;

                res.append(value);
                res.append("\n");
            } else {
                // saturday only
                String value = String.format(context.getString(R.string.label_sat_timings), saturdayFirstTiming, saturdayLastTiming);

                res.append(value);
                res.append("\n");
            }
        }

        if (!sunday && !sundayFirstTiming.equals("-")) {
            // sunday only
            String value = String.format(context.getString(R.string.label_sun_ph_timings), sundayFirstTiming, sundayLastTiming);

            res.append(value);
            res.append("\n");
        }

        // Drop the trailing newline
        if (res.length() > 0) {
            res.setLength(res.length() - "\n".length());
        }

        return res.toString();
    }

    /**
     * Builds up to three label/value rows grouped as in getSummary and marks the row that matches
     * today. Days are compared by their display strings, so two missing timings ("-") count as
     * equal.
     */
    public HighlightedList getOperatingHoursSummary(Context context) {

        HighlightedList res = new HighlightedList();
        // Each day group adds at most one entry, so three slots are enough.
        res.labels = new ArrayList<>(3);
        res.values = new ArrayList<>(3);
        // -1 means no entry is highlighted
        res.highlightedIndex = -1;

        Calendar cal = Calendar.getInstance();
        cal.setTime(TimeHelper.getCurrentTime());

        int currentDay = cal.get(Calendar.DAY_OF_WEEK);
        boolean publicHoliday = CalendarHelper.isPublicHoliday(context);

        boolean saturday = false, sunday = false;

        String weekdayFirstTiming = formatTimeForDisplay(getWeekdayFirstBusTiming());
        String weekdayLastTiming = formatTimeForDisplay(getWeekdayLastBusTiming());
        String saturdayFirstTiming = formatTimeForDisplay(getSaturdayFirstBusTiming());
        String saturdayLastTiming = formatTimeForDisplay(getSaturdayLastBusTiming());
        String sundayFirstTiming = formatTimeForDisplay(getSundayFirstBusTiming());
        String sundayLastTiming = formatTimeForDisplay(getSundayLastBusTiming());

        // Check weekdayFirstTiming at first
        if (!weekdayFirstTiming.equals("-")) {
            // Weekday operating hours

            // Check if weekday and saturday same days
            if (weekdayFirstTiming.equals(saturdayFirstTiming) && weekdayLastTiming.equals(saturdayLastTiming)) {
                // Weekday and Saturday same operating hours

                // Check if weekday, saturday and sunday also same days
                if (weekdayFirstTiming.equals(sundayFirstTiming) && weekdayLastTiming.equals(sundayLastTiming)) {
                    // Weekday, saturday and sunday also same operating hours
                    res.labels.add(context.getString(R.string.label_daily_colon));
                    res.values.add(weekdayFirstTiming + " - " + weekdayLastTiming);
                    res.highlightedIndex = 0;

                    saturday = true;
                    sunday = true;
                } else {
                    // Weekday and Saturday same days only
                    res.labels.add(context.getString(R.string.label_mon_to_sat_colon));
                    res.values.add(weekdayFirstTiming + " - " + weekdayLastTiming);

                    // Highlight only when today falls in the operating day range
                    if (currentDay != Calendar.SUNDAY) {
                        res.highlightedIndex = 0;
                    }

                    saturday = true;
                }
            } else {
                // Check if weekday and sunday same days
                if (weekdayFirstTiming.equals(sundayFirstTiming) && weekdayLastTiming.equals(sundayLastTiming)) {
                    // Weekday and Sunday same days
                    res.labels.add(context.getString(R.string.label_mon_to_fri_sun_ph_colon));
                    res.values.add(weekdayFirstTiming + " - " + weekdayLastTiming);

                    // Highlight only when today falls in the operating day range
                    if (currentDay != Calendar.SATURDAY || currentDay == Calendar.SATURDAY && publicHoliday) {
                        res.highlightedIndex = 0;
                    }

                    sunday = true;
                } else {
                    //
                    // Weekday only
                    //
                    res.labels.add(context.getString(R.string.label_weekdays_colon));
                    res.values.add(weekdayFirstTiming + " - " + weekdayLastTiming);

                    // Highlight only when today falls in the operating day range
                    if (currentDay >= Calendar.MONDAY && currentDay <= Calendar.FRIDAY) {
                        res.highlightedIndex = 0;
                    }
                }
            }
        }

        // Check saturdayFirstTiming
        if (!saturday && !saturdayFirstTiming.equals("-")) {
            // Saturday operating hours

            // check if Sat and Sun same days
            if (saturdayFirstTiming.equals(sundayFirstTiming) && saturdayLastTiming.equals(sundayLastTiming)) {
                // Sat and Sun same days
                res.labels.add(context.getString(R.string.label_weekend_ph_colon));
                res.values.add(saturdayFirstTiming + " - " + saturdayLastTiming);

                // Check if today is Sat/Sun/PH
                if (currentDay == Calendar.SATURDAY || currentDay == Calendar.SUNDAY || publicHoliday) {
                    res.highlightedIndex = res.labels.size() - 1;
                }

                sunday = true;
            } else {
                // saturday only
                res.labels.add(context.getString(R.string.label_sat_colon));
                res.values.add(saturdayFirstTiming + " - " + saturdayLastTiming);

                // Check if today is Sat
                if (currentDay == Calendar.SATURDAY) {
                    res.highlightedIndex = res.labels.size() - 1;
                }
            }
        }

        // Check sundayFirstTiming
        if (!sunday && !sundayFirstTiming.equals("-")) {
            // Sunday operating hours

            // Sunday only
            res.labels.add(context.getString(R.string.label_sub_ph));
            res.values.add(sundayFirstTiming + " - " + sundayLastTiming);

            // Check if today is Sun/PH
            if (currentDay == Calendar.SUNDAY || publicHoliday) {
                res.highlightedIndex = res.labels.size() - 1;
            }
        }

        return res;
    }

    public String getAmPeekFrequency() {
        return amPeekFrequency;
    }

    public void setAmPeekFrequency(String amPeekFrequency) {
        this.amPeekFrequency = amPeekFrequency;
    }

    public String getAmOffPeekFrequency() {
        return amOffPeekFrequency;
    }

    public void setAmOffPeekFrequency(String amOffPeekFrequency) {
        this.amOffPeekFrequency = amOffPeekFrequency;
    }

    public String getPmPeekFrequency() {
        return pmPeekFrequency;
    }

    public void setPmPeekFrequency(String pmPeekFrequency) {
        this.pmPeekFrequency = pmPeekFrequency;
    }

    public String getPmOffPeekFrequency() {
        return pmOffPeekFrequency;
    }

    public void setPmOffPeekFrequency(String pmOffPeekFrequency) {
        this.pmOffPeekFrequency = pmOffPeekFrequency;
    }

    public String getWeekdayFirstBusTiming() {
        return weekdayFirstBusTiming;
    }

    public void setWeekdayFirstBusTiming(String weekdayFirstBusTiming) {
        this.weekdayFirstBusTiming = weekdayFirstBusTiming;
    }

    public String getWeekdayLastBusTiming() {
        return weekdayLastBusTiming;
    }

    public void setWeekdayLastBusTiming(String weekdayLastBusTiming) {
        this.weekdayLastBusTiming = weekdayLastBusTiming;
    }

    public String getSaturdayFirstBusTiming() {
        return saturdayFirstBusTiming;
    }

    public void setSaturdayFirstBusTiming(String saturdayFirstBusTiming) {
        this.saturdayFirstBusTiming = saturdayFirstBusTiming;
    }

    public String getSaturdayLastBusTiming() {
        return saturdayLastBusTiming;
    }

    public void setSaturdayLastBusTiming(String saturdayLastBusTiming) {
        this.saturdayLastBusTiming = saturdayLastBusTiming;
    }

    public String getSundayFirstBusTiming() {
        return sundayFirstBusTiming;
    }

    public void setSundayFirstBusTiming(String sundayFirstBusTiming) {
        this.sundayFirstBusTiming = sundayFirstBusTiming;
    }

    public String getSundayLastBusTiming() {
        return sundayLastBusTiming;
    }

    public void setSundayLastBusTiming(String sundayLastBusTiming) {
        this.sundayLastBusTiming = sundayLastBusTiming;
    }

}
