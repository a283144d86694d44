package com.pridevio.leads_strings;

import android.app.Activity;

/** A screen that a notification opens; its content belongs to the rest of the app. */
public class Transport extends Activity {
}
