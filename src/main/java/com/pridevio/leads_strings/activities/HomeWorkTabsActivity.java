package com.pridevio.leads_strings.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Homework and assignments; an assignment's notification hands it the assignment "type". */
public class HomeWorkTabsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // An intent without "type" gives null, which shows as empty text.
        text.setText(getIntent().getStringExtra("type"));
        setContentView(text);
    }
}
