package com.lorvavex.mybuskaki.util;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Utility class for sending and receiving broadcast messages. This class is the receiver
 * component.
 */
public class BroadcastServer {

    /**
     * Send broadcast message. BroadcastClient will handle the message.
     *
     * @param context The context.
     * @param intent The intent to send.
     */
    public static void sendMessage(final Context context, final Intent intent) {
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reply broadcast message.
     *
     * @param context The context.
     * @param intent The reply intent.
     * @param receivedIntent The intent received, to get the original sender information.
     */
    public static void replyMessage(final Context context, final Intent intent, final Intent receivedIntent) {
        // Copies the sender's key so BroadcastClient routes the reply to the listener registered
        // in sendMessage. Without a key, the reply is dispatched by action instead.
        intent.putExtra(BroadcastClient.BROADCAST_RECEIVER_KEY_NAME, receivedIntent.getStringExtra(BroadcastClient.BROADCAST_RECEIVER_KEY_NAME));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
