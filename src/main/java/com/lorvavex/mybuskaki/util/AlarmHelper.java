/*
 * Plays a looping alarm sound and pulses the vibrator on a background thread for a fixed number of
 * one-second steps. State is shared through static fields. start() first calls stop(), so at most
 * one worker it started is still running, and then raises the playing flag that the worker polls
 * each second. stop() lowers the flag and waits for the worker, whose finally block stops and
 * releases the media player.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.lorvavex.mybuskaki.R;

public final class AlarmHelper {
	
	/**
	 * Read by the worker at the top of each one-second step; start() sets it true and stop() sets
	 * it false.
	 */
	private static boolean playing = false;
	private static MediaPlayer alarm = null;
	private static Thread thread = null;
	
	/**
	 * Number of one-second loop steps, so an alarm lasts about 12 seconds unless it is stopped.
	 */
	private static final int ALARM_DURATION = 12;
	
	/**
	 * Start the alarm sound and vibrator.
	 * 
	 * @param context The context.
	 */
	public static void start(final Context context) {
		try {
			stop();
			thread = new Thread(() -> {
                try {
                    final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // Sound plays only in normal ringer mode, but the vibration below still runs
                    // in silent or vibrate mode.
                    if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        alarm = MediaPlayer.create(context, R.raw.alarm);
                        alarm.setVolume(1.0f, 1.0f);
                        alarm.setLooping(true);
                        alarm.start();
                    }

                    try {
                        for (int i = 0; i < ALARM_DURATION; i++) {
                            if (!playing)
                                break;

                            if (vibrator != null && vibrator.hasVibrator()) {
                                final long duration = 1000;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                                else
                                    vibrator.vibrate(duration);
                            }

                            try {
                                // An interrupt is swallowed, so only the playing flag or the step
                                // count ends the loop.
                                Thread.sleep(1000);
                            } catch (InterruptedException ignored) {
                                // keep counting down
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e);
                    } finally {
                        // Runs however the loop ends (all steps done, broken by stop(), or an
                        // exception), so a started player is stopped, released and cleared.
                        if (alarm != null) {
                            alarm.stop();
                            alarm.release();
                            alarm = null;
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e);
                }
            });

			// Set before the thread starts, so the worker's first check does not see false and
			// exit at once.
			playing = true;
			thread.start();
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Stop the alarm.
	 */
	public static void stop() {
		try {
			// Only a live worker is signalled. The join blocks the caller until the worker wakes
			// from its current one-second sleep and sees the flag.
			if (thread != null && thread.isAlive()) {
				playing = false;
				try {
					thread.join();
				} catch (InterruptedException e) {
					// intentionally empty
				}
				thread = null;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
