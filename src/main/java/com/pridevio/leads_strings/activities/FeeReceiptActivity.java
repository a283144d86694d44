package com.pridevio.leads_strings.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The fee receipt of the invoice that a notification names. */
public class FeeReceiptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // The invoice comes only from the "invoice_id" extra of the intent.
        text.setText(getIntent().getStringExtra("invoice_id"));
        setContentView(text);
    }
}
