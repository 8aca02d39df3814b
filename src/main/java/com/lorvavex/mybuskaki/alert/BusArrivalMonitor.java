/*
 * Watches one scheduled bus service at one stop and reports, through a callback, when a bus comes
 * within the schedule's alert minutes or when watching has to stop. checkAndPrepare does a single
 * fetch first: it picks which of up to three upcoming buses to track and sets thresholdTime,
 * expectedTime and ticksPerFetch. After that, startMonitoring drives run on each clock tick. On
 * every ticksPerFetch-th tick, run fetches again, asks monitor whether the alert is due, and
 * otherwise changes how often it polls. Every path that ends monitoring cancels the clock before
 * it calls onEndMonitoring.
 */
package com.lorvavex.mybuskaki.alert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusStopArrivalInfo;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.TimeHelper;
import com.lorvavex.mybuskaki.util.TimerClock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusArrivalMonitor implements Runnable {
    /**
     * Shared by all instances. Each constructor call takes the current value and then increments
     * it, so the first monitor gets 102 and the next gets 103.
     */
    private static int nextNotificationId = 102;

    /**
     * These thresholds compare a bus's arrival minutes against the schedule's alert minutes to
     * choose how often to poll (ticksPerFetch).
     */
    private static final int MINUTES_FAR_THRESHOLD = 5;

    private static final int MINUTES_NEAR_THRESHOLD = 2;

    /**
     * Used only when the service is missing from the fetched data or the data has an error.
     * Monitoring then ends once the current time is more than 15 minutes past expectedTime.
     */
    private static final int MINUTES_EXPIRY_THRESHOLD = 15;

    private final Context context;

    private final TimerClock clock;

    private final Schedule schedule;

    private final OnBusArrivalEndMonitoring onBusArrivalEndMonitoring;

    /**
     * Fixed for this monitor's lifetime and exposed through getNotificationId.
     */
    private final int notificationId;

    /**
     * thresholdTime is set by checkAndPrepare, and null means the next bus is the one tracked;
     * buses arriving before it count as earlier buses and are skipped. expectedTime is the tracked
     * bus's first estimate and drives only the expiry checks.
     */
    private Date thresholdTime, expectedTime;

    /**
     * tickCount counts clock ticks. Only every ticksPerFetch-th tick does a fetch, so ticksPerFetch
     * 3 skips two ticks out of three.
     */
    private int ticksPerFetch = 3, tickCount = 0;

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Takes the next notification id from the static counter.
     */
    public BusArrivalMonitor(Context context, Schedule schedule, OnBusArrivalEndMonitoring onBusArrivalEndMonitoring) {
        this.context = context;
        this.clock = new TimerClock();
        this.schedule = schedule;
        this.onBusArrivalEndMonitoring = onBusArrivalEndMonitoring;
        this.notificationId = nextNotificationId;
        this.ticksPerFetch = 3;
        this.tickCount = 0;
        nextNotificationId ++;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * If checkAndPrepare has not run first, thresholdTime and expectedTime stay null, so no bus is
     * skipped and the expiry checks never fire.
     */
    public void startMonitoring() {
        clock.schedule(this, 0, 0, 10 * 1000);
    }

    /**
     * Cancelling the clock stops further run calls, but a fetch already posted can still finish
     * and call onEndMonitoring.
     */
    public void stopMonitoring() {
        Logger.debug("#: clock cancelled for service %s stop %s", schedule.getServiceNumber(), schedule.getBusStopId());
        clock.cancel();
    }

    /**
     * Each tick bumps the counter and, on every ticksPerFetch-th tick, fetches arrivals and decides
     * whether to end, keep going or change ticksPerFetch. Exceptions are only logged, so the clock
     * keeps running.
     */
    public void run() {
        try {
            Logger.debugTrace("#: triggered: %s %s %d %d", schedule.getBusStopId(), schedule.getServiceNumber(), tickCount, ticksPerFetch);
            // The increment comes before the modulo test. With ticksPerFetch 3 from a reset
            // counter, fetches happen at tickCount 3, 6 and so on. If ticksPerFetch changes from 1
            // to 3 at tickCount 7, the next fetch waits for tickCount 9.
            tickCount ++;

            // If ticks are 10 s apart, ticksPerFetch 1, 2 and 3 give fetches every 10, 20 and 30 seconds.
            if (tickCount % ticksPerFetch != 0) return;

            Logger.debugTrace("#: monitoring %s %s Tt: %s..", schedule.getBusStopId(), schedule.getServiceNumber(), thresholdTime);

            // The listener is an anonymous class, where this would not mean the monitor, so the
            // monitor is captured here for onEndMonitoring.
            final BusArrivalMonitor m = this;

            // The fetch is started from the main thread, and the listener runs there and updates
            // ticksPerFetch, thresholdTime and the clock.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    DataMall.asyncGetBusArrivalInfo(context, schedule.getBusStopId(), schedule.getServiceNumber(), new DataMall.BusArrivalInfoListener() {
                        public void onReady(BusStopArrivalInfo info) {
                            if (!info.hasError()) {
                                Logger.debugTrace("#: receiving data..");
                                BusServiceArrivalInfo si = null;

                                // The first entry wins. It must have the same service number and
                                // visit, and its direction must either be null, which matches any
                                // schedule direction, or equal the schedule's.
                                for (BusServiceArrivalInfo x : info.getArrivalInfo()) {
                                    Logger.debugTrace("#: checking %s:%s %s:%s %d:%d", x.getBusService().getServiceNumber(), schedule.getServiceNumber(), x.getDirection(), schedule.getDirection(), x.getVisit(), schedule.getVisit());

                                    if (x.getBusService().getServiceNumber().equals(schedule.getServiceNumber())) {
                                        if (x.getDirection() == null || x.getDirection().equals(schedule.getDirection())) {
                                            if (x.getVisit() == schedule.getVisit()) {
                                                si = x;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (si != null) {
                                    // Any status other than the two literal strings checked here
                                    // does nothing on this fetch, and ticksPerFetch keeps its
                                    // value.
                                    if ("In Operation".equals(si.getStatus())) {
                                        BusArrivalInfo ai = null;
                                        // Keeps the next, subsequent and third bus in that order,
                                        // but only those that have an arrival time.
                                        List<BusArrivalInfo> bai = new ArrayList<BusArrivalInfo>(3);

                                        if (si.getNextBus().getArrivalTime() != null) bai.add(si.getNextBus());
                                        if (si.getSubsequentBus().getArrivalTime() != null) bai.add(si.getSubsequentBus());
                                        if (si.getThirdBus().getArrivalTime() != null) bai.add(si.getThirdBus());

                                        if (bai.size() == 0) {
                                            clock.cancel();
                                            Logger.debugTrace("#: no more bus to monitor!");
                                            if (onBusArrivalEndMonitoring != null) {
                                                onBusArrivalEndMonitoring.onEndMonitoring(m, -1, "No Bus");
                                            }
                                            return;
                                        }

                                        // monitor returns the arrival minutes (0 or more) once the
                                        // alert is due, and -1 otherwise.
                                        int mins = monitor(bai, info.getReferenceTime());

                                        if (mins >= 0) {
                                            clock.cancel();
                                            if (onBusArrivalEndMonitoring != null) {
                                                onBusArrivalEndMonitoring.onEndMonitoring(m, mins, null);
                                            }
                                            return;
                                        }

                                        // Tracks the first bus not earlier than thresholdTime. If
                                        // every bus is earlier, ai stays null and ticksPerFetch is
                                        // left as it was.
                                        for (BusArrivalInfo ti : bai) {
                                            if (thresholdTime != null) {
                                                if (ti.getArrivalTime().getTime() < thresholdTime.getTime()) {
                                                    continue;
                                                }
                                            }

                                            ai = ti;
                                            break;
                                        }

                                        if (ai != null) {
                                            // With alert minutes 3: a bus in 4 min (gap 1) gives
                                            // ticksPerFetch 1, in 7 min (gap 4) ticksPerFetch 2,
                                            // in 12 min (gap 9) ticksPerFetch 3.
                                            if (ai.getArrivalTimeInMinutes() - schedule.getMinutes() <= MINUTES_NEAR_THRESHOLD) {
                                                ticksPerFetch = 1;
                                            }
                                            else if (ai.getArrivalTimeInMinutes() - schedule.getMinutes()  <= MINUTES_FAR_THRESHOLD) {
                                                ticksPerFetch = 2;
                                            }
                                            else {
                                                ticksPerFetch = 3;
                                            }
                                            Logger.debugTrace("#: setting counter modulo to %d", ticksPerFetch);
                                        }
                                    }
                                    else if ("Not In Operation".equals(si.getStatus())) {
                                        // Ends with minutes -1 and a message, the same shape used
                                        // for every stop that is not an alert.
                                        clock.cancel();
                                        if (onBusArrivalEndMonitoring != null) {
                                            onBusArrivalEndMonitoring.onEndMonitoring(m, -1, "Not in Operation");
                                        }
                                        return;
                                    }
                                } else {
                                    // The service is missing from this response. With expectedTime
                                    // 10:00 the monitor ends on the first such fetch after 10:15,
                                    // and with a null expectedTime it keeps polling.
                                    if (expectedTime != null) {
                                        if (expectedTime.getTime() + MINUTES_EXPIRY_THRESHOLD * 60 * 1000 < TimeHelper.getCurrentTime().getTime()) {
                                            clock.cancel();
                                            if (onBusArrivalEndMonitoring != null) {
                                                onBusArrivalEndMonitoring.onEndMonitoring(m, -1, "Invalid Status Expired");
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                            else {
                                // error in data
                                if (expectedTime != null) {
                                    // Same expiry rule as for a missing service, with its own
                                    // message. No return is needed because nothing follows.
                                    if (expectedTime.getTime() + MINUTES_EXPIRY_THRESHOLD * 60 * 1000 < TimeHelper.getCurrentTime().getTime()) {
                                        clock.cancel();
                                        if (onBusArrivalEndMonitoring != null) {
                                            onBusArrivalEndMonitoring.onEndMonitoring(m, -1, "Data Error Expired");
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
        catch(Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * mins is 0 or more with a null message when the alert fires, and -1 with a text reason when
     * monitoring stops without an alert.
     */
    public interface OnBusArrivalEndMonitoring {
        void onEndMonitoring(BusArrivalMonitor monitor, int mins, String message);
    }

    /**
     * One-off fetch that picks the bus to monitor and sets thresholdTime, expectedTime,
     * ticksPerFetch and the counter, then reports through the listener. Minutes -1 plus a message
     * means monitoring cannot start. An exception is only logged and the listener is not called.
     */
    public void checkAndPrepare(final BusArrivalAlertClient.OnCheckScheduleReadyListener listener) {
        // Every outcome except an exception calls the listener once, with the same schedule
        // object. Its minutes and message are changed in place when monitoring cannot start.
        DataMall.asyncGetBusArrivalInfo(context, schedule.getBusStopId(), schedule.getServiceNumber(), new DataMall.BusArrivalInfoListener() {
            public void onReady(BusStopArrivalInfo info) {
                try {
                    if (!info.hasError()) {
                        BusServiceArrivalInfo si = null;

                        for (BusServiceArrivalInfo x : info.getArrivalInfo()) {
                            Logger.debug("#: checking %s:%s %s:%s %d:%d", x.getBusService().getServiceNumber(), schedule.getServiceNumber(), x.getDirection(), schedule.getDirection(), x.getVisit(), schedule.getVisit());

                            if (x.getBusService().getServiceNumber().equals(schedule.getServiceNumber())) {
                                if (x.getDirection() == null || x.getDirection().equals(schedule.getDirection())) {
                                    if (x.getVisit() == schedule.getVisit()) {
                                        si = x;
                                        break;
                                    }
                                }
                            }
                        }

                        if (si != null) {
                            // Each early exit sets a different message and minutes -1.
                            if ("Not In Operation".equals(si.getStatus())) {
                                Logger.debug("#: bus is not in operation");
                                schedule.setMessage(context.getText(R.string.msg_bus_not_in_operation).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }
                            // A status that is neither string gets the no-estimate message rather
                            // than the not-in-operation one.
                            if (!"In Operation".equals(si.getStatus())) {
                                Logger.debug("#: bus is not in operation");
                                schedule.setMessage(context.getText(R.string.msg_no_est_timing_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }
                            if (si.getNextBus().getArrivalTime() == null) {
                                Logger.debug("#: bus does not have estimation for first reading");
                                schedule.setMessage(context.getText(R.string.msg_no_est_timing_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }

                            BusArrivalInfo ai = null;
                            // fallback is the reference time plus the alert minutes plus 30 s;
                            // with reference 10:00:00 and minutes 3 it is 10:03:30. A bus due
                            // before then is already inside the alert window, so the first bus at
                            // or after fallback is chosen.
                            long fallback = info.getReferenceTime().getTime() + schedule.getMinutes() * 60000L + 30000L;

                            // The next bus is late enough, so no threshold is needed and nothing
                            // gets filtered later.
                            if (si.getNextBus().getArrivalTime().getTime() >= fallback) {
                                thresholdTime = null;
                                ai = si.getNextBus();
                            }
                            else if (si.getSubsequentBus().getArrivalTime() != null && si.getSubsequentBus().getArrivalTime().getTime() >= fallback) {
                                // With the next bus at 10:02 and the subsequent at 10:10, the
                                // threshold is their midpoint, 10:06.
                                thresholdTime = getThresholdTime(si.getNextBus().getArrivalTime(), si.getSubsequentBus().getArrivalTime());
                                ai = si.getSubsequentBus();
                            }
                            else if (si.getThirdBus().getArrivalTime() != null && si.getThirdBus().getArrivalTime().getTime() >= fallback) {
                                // If the subsequent bus has no estimate, the midpoint is taken
                                // between the next and third buses instead.
                                if (si.getSubsequentBus().getArrivalTime() != null) {
                                    thresholdTime = getThresholdTime(si.getSubsequentBus().getArrivalTime(), si.getThirdBus().getArrivalTime());
                                }
                                else {
                                    thresholdTime = getThresholdTime(si.getNextBus().getArrivalTime(), si.getThirdBus().getArrivalTime());
                                }
                                ai = si.getThirdBus();
                            }
                            else {
                                Logger.debug("#: all timings had passed scheduled timing");
                                schedule.setMessage(context.getText(R.string.msg_insufficient_data_for_monitoring).toString());
                                schedule.setMinutes(-1);
                                listener.onCheckScheduleReady(schedule);
                                return;
                            }

                            if (thresholdTime != null) {
                                // Caps the threshold at fallback. In the example, min(10:03:30,
                                // 10:06) gives 10:03:30, so the tracked bus is not skipped if its
                                // estimate moves earlier than the midpoint but stays past the
                                // alert point.
                                thresholdTime = new Date(Math.min(fallback, thresholdTime.getTime()));
                            }
                            expectedTime = ai.getArrivalTime();
                            // Same gap rule that run applies after each fetch, so polling starts
                            // at the right rate.
                            if (ai.getArrivalTimeInMinutes() - schedule.getMinutes()  <= MINUTES_NEAR_THRESHOLD) {
                                ticksPerFetch = 1;
                            }
                            else if (ai.getArrivalTimeInMinutes() - schedule.getMinutes() <= MINUTES_FAR_THRESHOLD) {
                                ticksPerFetch = 2;
                            }
                            else {
                                ticksPerFetch = 3;
                            }
                            // The counter restarts so the first fetch comes ticksPerFetch ticks after
                            // monitoring starts.
                            tickCount = 0;

                            if (thresholdTime != null) {
                                // Only reached when a later bus than the next one was chosen. The
                                // plural string is used when minutes is above 1, and minutes fills
                                // the format.
                                String msg = String.format(context.getText(schedule.getMinutes() > 1  ? R.string.msg_next_bus_arr_earlier_than_n_mins : R.string.msg_next_bus_arr_earlier_than_n_min).toString(), schedule.getMinutes());
                                schedule.setMessage(msg);
                            }

                            listener.onCheckScheduleReady(schedule);
                            return;
                        }

                        // Reached when no entry matched service, direction and visit.
                        Logger.debug("#: fail to read data");

                        schedule.setMessage(context.getText(R.string.msg_insufficient_data_for_monitoring).toString());
                        schedule.setMinutes(-1);
                        listener.onCheckScheduleReady(schedule);
                    }
                    else {
                        schedule.setMessage(context.getText(R.string.msg_insufficient_data_for_monitoring).toString());
                        schedule.setMinutes(-1);
                        listener.onCheckScheduleReady(schedule);
                    }
                }
                catch (Exception ex) {
                    Logger.error(ex);
                }
            }
        });
    }

    /**
     * Midpoint of two times, with integer division truncating to the millisecond; 10:02 and 10:10
     * give 10:06. date1 is expected to be the earlier time, though a later one still gives the
     * midpoint.
     */
    private static Date getThresholdTime(Date date1, Date date2) {
        long d = date2.getTime() - date1.getTime();
        return new Date(date1.getTime() + d / 2);
    }

    /**
     * Returns the minutes of the bus that triggers the alert, never below 0, or -1. The string
     * built first is used only in log lines. With minutes 3 and reference 10:00:00, the alert
     * window closes at 10:03:30.
     */
    private int monitor(List<BusArrivalInfo> lb, Date refTime) {
        StringBuilder sb = new StringBuilder();
        for (BusArrivalInfo ai : lb) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(ai.getArrivalTimeInMinutes());
            sb.append("min");
        }

        // blunt check
        for (BusArrivalInfo ai : lb) {
            // The blunt pass ignores thresholdTime and accepts only buses between 10:03:00 and
            // 10:03:30 in the example.
            if (ai.getArrivalTime().getTime() < refTime.getTime() + schedule.getMinutes() * 60000L) continue;
            if (ai.getArrivalTime().getTime() <= refTime.getTime() + schedule.getMinutes() * 60000L + 30000L) {
                Logger.debug("#: checking bus %s timing: %d against [%s] (blunt check) arriving in %d minutes!", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString(), ai.getArrivalTimeInMinutes());
                return Math.max(ai.getArrivalTimeInMinutes(), 0);
            }
        }

        // careful check
        for (BusArrivalInfo ai : lb) {
            // The careful pass skips buses before thresholdTime but accepts any remaining bus due
            // by 10:03:30, including one at 10:01 that the blunt pass skipped as too early.
            if (thresholdTime != null) {
                if (ai.getArrivalTime().getTime() < thresholdTime.getTime()) {
                    sb.append(" FailThreshold");
                    continue;
                }
            }

            if (ai.getArrivalTime().getTime() <= refTime.getTime() + schedule.getMinutes() * 60000L + 30000L) {
                Logger.debug("#: checking bus %s timing: %d against [%s] arriving in %d minutes!", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString(), ai.getArrivalTimeInMinutes());
                return Math.max(ai.getArrivalTimeInMinutes(), 0);
            }
            else {
                sb.append(" TimeNotReach");
            }
        }

        Logger.debug("#: checking bus %s timing: %d against [%s], not arriving yet..", schedule.getServiceNumber(), schedule.getMinutes(), sb.toString());
        // No bus qualifies yet, so run keeps polling.
        return -1;
    }
}
