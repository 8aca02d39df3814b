/*
 * A notice shown when location cannot be used. While building the view it checks location
 * permission once: without permission, the text and button send the user to the app's settings to
 * grant it; with it, they open the location source settings to turn location on. The host supplies
 * the activity for the button and an optional message.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;

public class NoLocationServicesView extends LinearLayout {
    private final Context context;
    /**
     * Read when the button is clicked, not at construction, so setActivity can be called any time
     * before the first click.
     */
    private Activity activity;

    public NoLocationServicesView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public NoLocationServicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    public NoLocationServicesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        createView();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks up the message view on each call; this works because every constructor has already
     * inflated the layout.
     */
    public void setMessage(String message) {
        TextView textMessage = findViewById(R.id.message);
        textMessage.setText(message);
    }

    public void createView() {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_no_location_services, this);
        TextView instruction = view.findViewById(R.id.instruction);
        Button button = view.findViewById(R.id.action_button);

        // Decided once when the view is built; granting permission later does not change the text
        // or action of this instance.
        if (!LocationHelper.hasLocationAccessPermission(context)) {
            instruction.setText(context.getString(R.string.msg_location_services_grant_permission));
            button.setText(context.getString(R.string.action_grant_permission));
            button.setOnClickListener(view2 -> {
                PackageHelper.openAppSettings(activity);
            });
        } else {
            instruction.setText(context.getString(R.string.msg_location_services_activate));
            button.setText(context.getString(R.string.action_enable_location_services));
            button.setOnClickListener(view2 -> {
                PackageHelper.openLocationSourceSettings(activity);
            });
        }
    }
}
