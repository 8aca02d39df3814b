/*
 * Keeps a millisecond offset between a reference clock and the device clock, and adds it to every
 * time it hands out. The offset comes either from a time a caller supplies or from an SNTP
 * exchange over UDP. That exchange tries each configured server in turn until one answers. A
 * receiver on the application clears the calibrated flag on time and zone changes, so the next
 * calibrateTime asks again; a device time change also resets the offset. The last two public
 * methods turn a date, or an "hh:mma" string, into minutes since midnight.
 */
package com.lorvavex.mybuskaki.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lorvavex.mybuskaki.domain.Configurations;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The current time as told by a time server, for when the device clock is wrong. The difference
 * between the reference time and the device time is kept, and added to the device time. Until a
 * reference is known, the device time is used as it is.
 */
public final class TimeHelper {

    // SNTP (RFC 4330) packet layout
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_VERSION = 3;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    /**
     * Byte positions in the 48-byte packet of the originate, receive and transmit timestamps, each
     * 8 bytes: seconds, then fraction.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // seconds from 1 Jan 1900 to 1 Jan 1970
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    // reference time minus device time, in milliseconds
    private static volatile long offset = 0;
    // true once a time server answered, until the device time is changed
    private static volatile boolean calibrated = false;
    // number of calibrations done, so callers that waited for one do not repeat it
    private static volatile int calibrations = 0;
    // the application whose time change events are listened to
    private static Context listeningContext = null;

    /**
     * @return The device time corrected by the last reference time.
     */
    public static Date getCurrentTime() {
        // Until a reference is set, offset is 0 and this is the plain device time.
        return new Date(System.currentTimeMillis() + offset);
    }

    /**
     * Take the time as the current time, e.g. the time sent by a web server. The next
     * getCurrentTime() reflects it.
     *
     * @param referenceTime The current time, null is ignored.
     */
    public static void setReferenceTime(final Date referenceTime) {
        if (referenceTime == null)
            return;
        // Stored as a difference, so later calls keep advancing with the device clock. calibrated
        // is not set, so a later calibrateTime still asks a server and overwrites this offset.
        offset = referenceTime.getTime() - System.currentTimeMillis();
        Logger.debug("#: reference time: %s, offset: %dms", referenceTime, offset);
    }

    /**
     * Ask the time servers of the configuration for the current time (SNTP) and take the first
     * answer as the reference time. It blocks, so call it off the main thread. When no server
     * answers, the reference time stays as it was.
     *
     * @param context The context.
     * @param force True to ask even when the time was already calibrated.
     */
    public static void calibrateTime(final Context context, final boolean force) {
        // A quick check outside the lock, so callers after a successful calibration return without
        // waiting for it.
        if (!force && calibrated)
            return;
        // The count is read before waiting for the lock. If it has grown once the lock is taken,
        // another thread finished an attempt meanwhile, successful or not, and this call returns
        // without asking again.
        final int calibrationsBefore = calibrations;
        synchronized (TimeHelper.class) {
            // another thread calibrated while this one waited
            if (!force && (calibrated || calibrationsBefore != calibrations))
                return;
            try {
                if (context != null)
                    Logger.check(context, "calibrating time");
                final String servers = Configurations.getSntpServers();
                // An empty list returns at once, yet the finally block still counts it as an
                // attempt.
                if (TextUtils.isEmpty(servers)) {
                    Logger.warn("#: no sntp servers configured");
                    return;
                }
                // Servers are asked in list order and the first valid answer wins; a failing
                // server only moves the loop on to the next one.
                for (String server : servers.split(",")) {
                    server = server.trim();
                    if (server.isEmpty())
                        continue;
                    String host = server;
                    int port = NTP_PORT;
                    final int colon = server.lastIndexOf(':');
                    // A port is split off only when there is exactly one colon and it is not the
                    // first character. For example, "a:5000" gives host "a" and port 5000, while
                    // an entry with two or more colons is taken whole as the host, with port 123.
                    if (colon > 0 && colon == server.indexOf(':')) {
                        host = server.substring(0, colon);
                        // parseInt is outside the inner try, so a port that is not a number ends
                        // the loop through the outer catch, and later servers are not asked.
                        port = Integer.parseInt(server.substring(colon + 1));
                    }
                    try {
                        // offset and calibrated are written only after a valid answer, so a
                        // failing server leaves the previous offset in use.
                        offset = requestOffset(host, port, Configurations.getSocketTimeout());
                        calibrated = true;
                        Logger.debug("#: time calibrated with %s, offset: %dms", server, offset);
                        return;
                    } catch (Exception e) {
                        Logger.warn("#: sntp server %s failed: %s", server, e.getMessage());
                    }
                }
                Logger.warn("#: no sntp server answered, time not calibrated");
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Counted in finally so that waiting threads see the attempt even when it failed
                // or returned early.
                calibrations++;
            }
        }
    }

    /**
     * Listen for changes of the device time or time zone, after which the time is calibrated
     * again. Calling it again with the same application does nothing.
     *
     * @param context The context.
     */
    public static synchronized void startListeningToTimeChange(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // Compared by identity with the application context, so calls from any activity of the
        // same app register a single receiver.
        if (applicationContext == listeningContext)
            return;
        final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Logger.debug("#: time changed: %s", intent.getAction());
                // the offset was measured against the old device time
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()))
                    offset = 0;
                // Cleared for both actions so the next calibrateTime asks a server again; a zone
                // change keeps the offset, since the device clock in milliseconds does not move.
                calibrated = false;
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application context, so the receiver lives as long as the process and
        // is not tied to an activity.
        applicationContext.registerReceiver(timeChangeReceiver, filter);
        listeningContext = applicationContext;
    }

    /**
     * @param date The date.
     * @return The minutes since midnight of the date, e.g. 450 for 7:30 am.
     */
    public static int getTimeAsInteger(final Date date) {
        // Calendar.getInstance uses the default time zone, so the result is the local wall-clock
        // time, from 0 to 1439.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /**
     * @param time The time in "hh:mma" format, e.g. "07:30AM".
     * @return The minutes since midnight of the time, e.g. 450.
     * @throws ParseException If the time is not in that format.
     */
    public static int parseTimeAsInteger(final String time) throws ParseException {
        // hh takes hours 01 to 12 and a the AM/PM marker, so "12:15AM" gives 15 and "07:30PM"
        // gives 1170.
        return getTimeAsInteger(new SimpleDateFormat("hh:mma").parse(time));
    }

    /**
     * Send one SNTP request and compute the clock offset from the answer.
     *
     * @return The server time minus the device time, in milliseconds.
     */
    private static long requestOffset(final String host, final int port, final int timeout) throws IOException {
        // try-with-resources closes the socket on every path, including a receive timeout.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            // connected, so an unreachable port fails at once instead of after the timeout
            socket.connect(InetAddress.getByName(host), port);

            final byte[] request = new byte[NTP_PACKET_SIZE];
            // The first byte holds the version in bits 3 to 5 and the mode in bits 0 to 2: 3 << 3
            // | 3 gives 27.
            request[0] = NTP_VERSION << 3 | NTP_MODE_CLIENT;
            final long requestTime = System.currentTimeMillis();
            // nanoTime is monotonic, so the round trip is measured correctly even if the device
            // clock is set during the request.
            final long requestTicks = System.nanoTime();
            // The server echoes this field back as its originate timestamp, which is checked
            // against it below.
            writeTimestamp(request, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(request, request.length));

            final byte[] answer = new byte[NTP_PACKET_SIZE];
            final DatagramPacket packet = new DatagramPacket(answer, answer.length);
            socket.receive(packet);
            // The response time is the request time plus the monotonic elapsed time, so both ends
            // of the round trip rest on one device clock reading.
            final long responseTime = requestTime + (System.nanoTime() - requestTicks) / 1000000;

            // The leap indicator is the top two bits of the first byte, the mode its low three
            // bits, and the stratum the whole second byte.
            final int leap = (answer[0] >> 6) & 0x3;
            final int mode = answer[0] & 0x7;
            final int stratum = answer[1] & 0xff;
            if (packet.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER)
                throw new IOException("not a server answer");
            // Leap 3, stratum 0 and stratum above 15 mark a server whose clock is not
            // synchronized, so its time is not used.
            if (leap == 3 || stratum == 0 || stratum > 15)
                throw new IOException("server not synchronized");
            // Both sides go through readTimestamp, so the echoed bytes compare equal after the
            // same millisecond rounding.
            if (readTimestamp(answer, ORIGINATE_TIME_OFFSET) != readTimestamp(request, TRANSMIT_TIME_OFFSET))
                throw new IOException("answer to another request");

            final long receiveTime = readTimestamp(answer, RECEIVE_TIME_OFFSET);
            final long transmitTime = readTimestamp(answer, TRANSMIT_TIME_OFFSET);
            // Averaging the two one-way differences cancels a symmetric network delay. A request
            // at 1000, a server receive at 1600, a server transmit at 1610 and a response at 1210
            // give (600 + 400) / 2 = 500 ms.
            return ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
        }
    }

    /**
     * Read an NTP timestamp (seconds since 1900 and a 32-bit fraction) as milliseconds since
     * 1970. Seconds without the top bit set are after 2036, in the next era.
     */
    private static long readTimestamp(final byte[] buffer, final int position) {
        long seconds = readUnsigned32(buffer, position);
        final long fraction = readUnsigned32(buffer, position + 4);
        if ((seconds & 0x80000000L) == 0)
            seconds += 0x100000000L;
        // fraction * 1000 >>> 32 scales the 32-bit fraction to milliseconds, e.g. 0x80000000 gives
        // 500; the product stays below 2^42, so it fits in a long.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
    }

    private static void writeTimestamp(final byte[] buffer, final int position, final long time) {
        final long seconds = time / 1000 + OFFSET_1900_TO_1970;
        // The inverse scaling: 500 ms gives 500 * 2^32 / 1000 = 0x80000000. Seconds beyond 32 bits
        // are cut when written, and readTimestamp maps them back to the next era.
        final long fraction = (time % 1000) * 0x100000000L / 1000;
        writeUnsigned32(buffer, position, seconds);
        writeUnsigned32(buffer, position + 4, fraction);
    }

    private static long readUnsigned32(final byte[] buffer, final int position) {
        // Each byte is masked with 0xffL before shifting, so the sign of Java's signed bytes does
        // not spread into the high bits.
        return ((buffer[position] & 0xffL) << 24) | ((buffer[position + 1] & 0xffL) << 16)
                | ((buffer[position + 2] & 0xffL) << 8) | (buffer[position + 3] & 0xffL);
    }

    private static void writeUnsigned32(final byte[] buffer, final int position, final long value) {
        // Big-endian order; the byte cast keeps the low 8 bits of each shift.
        buffer[position] = (byte) (value >> 24);
        buffer[position + 1] = (byte) (value >> 16);
        buffer[position + 2] = (byte) (value >> 8);
        buffer[position + 3] = (byte) value;
    }
}
