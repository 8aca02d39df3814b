/*
 * Binds a list of notices to rows built from the list_notice layout. Each row shows a title, a
 * start date, an HTML message and an optional action button, and hides any part whose value is
 * null. The action string picks the button's behaviour: start the database download dialog or open
 * the app store. Any other action is logged, and the button is hidden.
 */
package com.lorvavex.mybuskaki.ui.notices;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Notice;
import com.lorvavex.mybuskaki.ui.dialogs.UpdateDatabaseDialog;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.SafeLinkMovementMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoticesAdapter extends BaseAdapter {

    private final AppCompatActivity activity;
    private final List<Notice> notices;

    public NoticesAdapter(AppCompatActivity activity, List<Notice> list) {
        this.activity = activity;
        // The list is copied, so later changes to the caller's list do not change what this
        // adapter reports.
        this.notices = new ArrayList<>(list);
    }


    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Object getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notice notice = notices.get(position);

        // Rows are recycled, so every part below sets its visibility in both branches; otherwise a
        // row could keep the previous notice's shown or hidden state.
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_notice, parent, false);
        }

        TextView title = convertView.findViewById(R.id.title);
        if(notice.getTitle() != null) {
            title.setText(notice.getTitle());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView dates = convertView.findViewById(R.id.date_range);
        if(notice.getStartDate() != null) {
            // Only the start date is shown, as day, abbreviated month and four-digit year, using
            // the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");
            dates.setText(format.format(notice.getStartDate()));
            dates.setVisibility(View.VISIBLE);
        } else {
            dates.setVisibility(View.GONE);
        }

        TextView message = convertView.findViewById(R.id.message);
        if(notice.getMessage() != null) {
            // The message is parsed as HTML, so markup and links in it are rendered rather than
            // shown as raw text.
            message.setText(Html.fromHtml(notice.getMessage()));
            message.setMovementMethod(SafeLinkMovementMethod.getInstance());
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }

        Button button = convertView.findViewById(R.id.button);
        if(notice.getAction() != null) {
            switch(notice.getAction()) {
                case "update_database":
                    button.setText(activity.getString(R.string.action_update_now));
                    // A new listener is set on each bind, so a recycled button never runs the
                    // action of the notice it showed before.
                    button.setOnClickListener(v -> {
                        UpdateDatabaseDialog dialog = new UpdateDatabaseDialog();
                        // Not cancelable, so the back key and taps outside cannot dismiss the
                        // dialog.
                        dialog.setCancelable(false);
                        dialog.beginDownload(activity, activity.getSupportFragmentManager(), "updateDatabaseDialog");
                    });
                    button.setVisibility(View.VISIBLE);
                    break;
                case "update_app":
                    button.setText(activity.getString(R.string.action_go_to_playstore));
                    button.setOnClickListener(v -> PackageHelper.openStore(activity));
                    button.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Unknown actions hide the button, so a recycled row never shows a button with
                    // an earlier notice's label and listener.
                    Logger.error("#: action not supported: %s", notice.getAction());
                    button.setVisibility(View.GONE);
                    break;
            }
        } else {
            button.setVisibility(View.GONE);
        }

        return convertView;
    }
}
