package com.lorvavex.mybuskaki.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Utility class for sending and receiving broadcast messages. This is the sender component.
 */
public abstract class BroadcastClient extends BroadcastReceiver {
	
	/**
	 * The extra name for broadcast receiver key
	 */
	public static final String BROADCAST_RECEIVER_KEY_NAME = "broadcastReceiverKey";
	
    /**
     * Protected constructor.
     */
    protected BroadcastClient() {
    }
	
	/**
	 * A reply carrying a known key goes to its one-time listener. Anything else is dispatched by
	 * action to the matching permanent listener, or logged as unhandled.
	 */
	public void onReceive(final Context context, final Intent intent) {
		final String replyId = intent.getStringExtra(BROADCAST_RECEIVER_KEY_NAME);
		if (replyId != null && oneTimeListeners.containsKey(replyId)) {
			oneTimeListeners.get(replyId).onIntentReceived(intent);
			// Removed after the call, so a second reply with the same key falls through to action
			// dispatch.
			oneTimeListeners.remove(replyId);
		} else {
			boolean ok = false;
			for (final String actionName : listeners.keySet()) {
				if (actionName.equals(intent.getAction())) {
					ok = true;
					listeners.get(actionName).onIntentReceived(intent);
					break;
				}
			}
			if (!ok) {
				Logger.error("#: unhandled broadcast message: %s", intent.getAction());
			}
		}
	}
	
	/**
	 * Add action filter.
	 * @param action The action name to filter.
	 */
	protected void addActionFilter(final String action) {
		actionFilters.add(action);
	}

	/**
	 * Send broadcast message and wait for the reply.
	 * @param context The context.
	 * @param intent The intent.
	 * @param listener The listener to receive reply.
	 */
	protected void sendMessage(final Context context, final Intent intent, final OnIntentReceivedListener listener) {
		// A fresh random key pairs this request with its listener. BroadcastServer.replyMessage
		// copies the key back onto the reply.
		final String uuid = UUID.randomUUID().toString();
		oneTimeListeners.put(uuid, listener);
		intent.putExtra(BROADCAST_RECEIVER_KEY_NAME, uuid);
		// Requests go out as service starts. Replies come back as local broadcasts to this
		// receiver.
		context.startService(intent);
	}
	
	/**
	 * Send broadcast message.
	 *
	 * @param context The context.
	 * @param intent The intent.
	 */
	protected void sendMessage(final Context context, final Intent intent) {
		context.startService(intent);
	}
	
	/**
	 * Listen to broadcast actions.
	 * @param action The action name to listen to.
	 * @param listener The listener to be called when receive broadcast message.
	 */
	protected void listenAlways(final String action, final OnIntentReceivedListener listener) {
		// One listener per action; a later call for the same action replaces the earlier listener.
		listeners.put(action, listener);
	}
	
	/**
	 * Start listening to broadcast messages. Call onResume or onStart methods when necessary.
	 * @param context The context.
	 */
	public void startListening(final Context context) {
		try {
			final IntentFilter filter = new IntentFilter();
			// Only filters added before this call are registered. Filters added later take effect
			// after the next startListening.
			for (final String action : actionFilters) {
				filter.addAction(action);
			}
			LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		} catch (Exception e) {
			Logger.error("#: error registering receiver: %s", e.getMessage());
		}
	}
	
	/**
	 * Stop listening to broadcast messages. Call onPause or onStop methods when necessary.
	 * @param context The context.
	 */
	public void stopListening(final Context context) {
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		} catch (Exception e) {
			Logger.error("#: error unregistering receiver: %s", e.getMessage());
		}
	}

    /**
     * Listener interface for broadcast intent received.
     */
    public interface OnIntentReceivedListener {

        /**
         * Called when an intent is received
         * @param intent the received intent
         */
        void onIntentReceived(Intent intent);
    }
	
	private final HashMap<String, OnIntentReceivedListener> oneTimeListeners = new HashMap<>();
	private final HashMap<String, OnIntentReceivedListener> listeners = new HashMap<>();
	private final List<String> actionFilters = new ArrayList<>();
	
}
