/*
 * Runs one push through the app and prints its effects: the screens started, the notifications
 * posted with title, text, channel and tap target, and the two preference values a push may write.
 * Delivery and waiting reuse the messaging test's deliver and awaitNotification helpers, so the
 * push takes the same path as in those tests. With no push property set, a fee-due invoice push
 * for invoice 7 is used.
 */
package com.pridevio.leads_strings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.pridevio.leads_strings.firebase.MyFirebaseMessagingServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.AppPreferences;

/**
 * The start: opens the launcher screen, then delivers the push given as -Dpush=JSON to the
 * messaging service as the host does, and prints what the app did with it. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = application.getSystemService(NotificationManager.class);
        String push = System.getProperty("push", "{\"message\":\"Fee due\",\"target\":\"invoice\",\"invoice_id\":\"7\"}");

        Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("push: " + push);
        MyFirebaseMessagingServiceTest.deliver(push);
        // Polls up to 1000 times with 10 ms sleeps, roughly ten seconds, so that a notification
        // posted from another thread, such as after a voice-message download, appears; it returns
        // at once if one is already active.
        MyFirebaseMessagingServiceTest.awaitNotification(1000);

        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // ends at null.
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("screen started: " + describe(started));
        }
        StatusBarNotification[] posted = notificationManager.getActiveNotifications();
        // Prints an explicit line for pushes that post nothing, such as a push without a target.
        if (posted.length == 0) {
            System.out.println("nothing was posted");
        }
        for (StatusBarNotification each : posted) {
            Notification notification = each.getNotification();
            System.out.println("notification " + each.getId() + ": title \""
                    + notification.extras.getString(Notification.EXTRA_TITLE) + "\", text \""
                    + notification.extras.getString(Notification.EXTRA_TEXT) + "\", channel "
                    + notification.getChannelId() + ", tap opens "
                    + describe(shadowOf(notification.contentIntent).getSavedIntent()));
        }
        AppPreferences prefs = new AppPreferences(application);
        System.out.println("saved audio file path: " + prefs.getAudioFilePath());
        System.out.println("saved notification_id: " + prefs.getString("notification_id"));
    }

    private static String describe(Intent intent) {
        // The short class name is relative to the app package, for example
        // ".activities.FeeReceiptActivity"; each extra follows as key=value in whatever order the
        // bundle yields its keys.
        StringBuilder text = new StringBuilder(intent.getComponent().getShortClassName());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return text.toString();
    }
}
