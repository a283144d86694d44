package com.pridevio.leads_strings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import storage.AppPreferences;

/** Shows the notification whose id the messaging service saved before opening this screen. */
public class Parent_NotificationView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Reads preferences, not the intent, so it shows the id saved last, or nothing.
        text.setText(new AppPreferences(this).getString("notification_id"));
        setContentView(text);
    }
}
