package com.pridevio.leads_strings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Popup that shows the message of a push the moment it arrives. */
public class Notification_popup extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Shows the "msg" extra; a missing extra gives null, which TextView shows as empty text.
        text.setText(getIntent().getStringExtra("msg"));
        setContentView(text);
    }
}
