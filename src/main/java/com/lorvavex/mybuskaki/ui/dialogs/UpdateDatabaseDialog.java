/*
 * A dialog shows the progress of a database download and offers cancel, close or restart through a
 * single action button. beginDownload shows the dialog, then posts UpdateManager.updateDatabase to
 * a Handler, so the update starts on a later turn of the message loop. The update listener
 * acquires a partial wake lock when the update begins. It releases the lock in each of the cancel,
 * complete and error callbacks, which also hide the progress bar and reassign the button. The
 * callbacks write to the view fields, so they rely on onCreateView having run by the time the
 * updater reports.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.UpdateManager;
import com.lorvavex.mybuskaki.ui.pref.PreferencesActivity;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;

public class UpdateDatabaseDialog extends DialogFragment {
    /**
     * These fields are set in onCreateView and later rewritten by the update callbacks.
     */
    private ProgressBar progressBar;
    private TextView message;
    private Button actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_update_database, container, false);

        this.progressBar = view.findViewById(R.id.progress_bar);
        this.message = view.findViewById(R.id.message);
        this.actionButton = view.findViewById(R.id.button);

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The window is full width and a fixed 200 dp tall, shorter than the selection dialogs.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = MetricHelper.dipToPixel(this.getContext(), 200);
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    /**
     * Call this instead of show. The no-argument Handler binds to the calling thread's Looper, so
     * this must run on a Looper thread such as the main thread.
     */
    public void beginDownload(final AppCompatActivity activity, FragmentManager fragmentManager, String tag) {
        this.show(fragmentManager, tag);
        Handler handler = new Handler();
        handler.post(() -> UpdateManager.updateDatabase(activity, Configurations.getLatestDatabaseUrl(), new UpdateManager.DatabaseUpdateListener() {
            // Each update gets its own wake lock. It is held from onBeginUpdate until one of the
            // terminal callbacks.
            private PowerManager.WakeLock wakeLock;

            @Override
            public void onBeginUpdate(AsyncTask currentTask) {
                // A partial wake lock keeps the CPU running with the screen off. It is acquired
                // without a timeout, so only the releases in the terminal callbacks free it.
                this.wakeLock = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
                this.wakeLock.acquire();
                UpdateDatabaseDialog.this.message.setText(UpdateDatabaseDialog.this.getString(R.string.msg_downloading_database));
                // The maximum of 100 means progress is treated as a percentage; a value of 45
                // fills 45% of the bar.
                UpdateDatabaseDialog.this.progressBar.setMax(100);
                UpdateDatabaseDialog.this.progressBar.setIndeterminate(false);
                UpdateDatabaseDialog.this.actionButton.setText(UpdateDatabaseDialog.this.getString(R.string.action_cancel));
                // cancel(false) asks the task to stop without interrupting its thread.
                UpdateDatabaseDialog.this.actionButton.setOnClickListener(v -> currentTask.cancel(false));
            }

            @Override
            public void onUpdating(int progress) {
                UpdateDatabaseDialog.this.progressBar.setProgress(progress);
            }

            @Override
            public void onCancel() {
                this.wakeLock.release();
                UpdateDatabaseDialog.this.progressBar.setVisibility(View.GONE);
                UpdateDatabaseDialog.this.message.setText(UpdateDatabaseDialog.this.getString(R.string.msg_database_update_cancelled));
                UpdateDatabaseDialog.this.actionButton.setText(UpdateDatabaseDialog.this.getString(R.string.action_close));
                UpdateDatabaseDialog.this.actionButton.setOnClickListener(v -> UpdateDatabaseDialog.this.dismiss());
            }

            @Override
            public void onComplete() {
                this.wakeLock.release();
                UpdateDatabaseDialog.this.progressBar.setVisibility(View.GONE);
                // These strings come from the activity, not the fragment, so they do not need the
                // fragment to still be attached. onBeginUpdate and onCancel use the fragment's
                // getString.
                UpdateDatabaseDialog.this.message.setText(activity.getString(R.string.msg_database_update_successful));
                UpdateDatabaseDialog.this.actionButton.setText(activity.getString(R.string.action_restart));
                // The restart is posted so it runs after the click has been handled. It uses the
                // activity's own restartApp when the activity type has one and falls back to
                // PackageHelper otherwise.
                UpdateDatabaseDialog.this.actionButton.setOnClickListener(v -> new Handler().post(() -> {
                    if (activity instanceof MainActivity) {
                        ((MainActivity) activity).restartApp();
                    } else if (activity instanceof PreferencesActivity) {
                        ((PreferencesActivity) activity).restartApp();
                    } else {
                        PackageHelper.restartApp(activity, null);
                    }
                }));
            }

            @Override
            public void onError() {
                this.wakeLock.release();
                UpdateDatabaseDialog.this.progressBar.setVisibility(View.GONE);
                UpdateDatabaseDialog.this.message.setText(activity.getString(R.string.msg_database_update_error));
                UpdateDatabaseDialog.this.actionButton.setText(activity.getString(R.string.action_close));
                UpdateDatabaseDialog.this.actionButton.setOnClickListener(v -> UpdateDatabaseDialog.this.dismiss());
            }
        }));
    }
}
