package com.pridevio.leads_strings.DayCareModule;

import android.app.Activity;

/** A screen that a notification opens; its content belongs to the rest of the app. */
public class DaycareViewActivity extends Activity {
}
