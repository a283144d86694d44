/*
 * Drives MyFirebaseMessagingService under Robolectric with JSON pushes and checks their effects:
 * the notifications posted with title, text, channel and tap intent, popups started at once,
 * preference values written, and a voice message's audio downloaded from a loopback HTTP server.
 * Each push travels as the string extra "message" of a MESSAGING_EVENT intent, which
 * FirebaseMessagingService turns into RemoteMessage data for onMessageReceived. Results are read
 * through shadows: the notification manager's lists, the application's queue of started
 * activities, and each PendingIntent's saved intent.
 */
package com.pridevio.leads_strings.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridevio.leads_strings.Notification_popup;
import com.pridevio.leads_strings.Parent_NotificationView;
import com.pridevio.leads_strings.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import storage.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            application.getSystemService(NotificationManager.class);

    /**
     * Delivers pushes to one new service as the host does, each JSON as the "message" entry of a
     * MESSAGING_EVENT intent, a few milliseconds apart so that their notification ids differ.
     */
    public static void deliver(String... pushes) throws InterruptedException {
        // Creates the service once, so all pushes of one call reach the same instance.
        ServiceController<MyFirebaseMessagingService> service =
                Robolectric.buildService(MyFirebaseMessagingService.class).create();
        for (String push : pushes) {
            // eachInvoiceNotificationOpensItsOwnInvoice depends on this gap, since a second notify
            // with the same id would replace the first.
            Thread.sleep(5);
            // Flags 0 and start id 1; the base service's onStartCommand passes this action's
            // extras on to onMessageReceived.
            service.withIntent(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", push))
                    .startCommand(0, 1);
            // Runs everything already posted to the main looper, so handler posts take effect
            // before deliver returns; work still running on other threads is not waited for.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper as work from other threads arrives, until a notification is posted. */
    public static void awaitNotification(int tries) throws InterruptedException {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Stops as soon as any notification is active; otherwise it takes at least tries × 10 ms,
        // for example 100 tries is about one second.
        for (int i = 0; i < tries && manager.getActiveNotifications().length == 0; i++) {
            Thread.sleep(10);
            // Idling after each sleep runs, on the test thread, whatever a background thread has
            // posted to the main handler by then.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Intent tapOf(Notification notification) {
        // Returns the intent the PendingIntent was built from, so its component and extras can be
        // checked without sending it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static String shownText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects a TextView as the first child of the content view, which is what the activities
        // under test pass to setContentView.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void invoicePushPostsNotificationOpeningItsReceipt() throws InterruptedException {
        deliver("{\"message\":\"Fee due\",\"target\":\"invoice\",\"invoice_id\":\"7\"}");

        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(application.getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fee due", notification.extras.getString(Notification.EXTRA_TEXT));
        // Ordinary pushes go to channel "1"; voiceMessageDownloadsAudioAndRings expects channel
        // "2" for voice messages.
        assertEquals("1", notification.getChannelId());
        assertEquals(".activities.FeeReceiptActivity", tapOf(notification).getComponent().getShortClassName());
        assertEquals("7", tapOf(notification).getStringExtra("invoice_id"));
        // Both channels exist after a single invoice push, so they do not depend on which channel
        // a push uses.
        assertNotNull(notificationManager.getNotificationChannel("1"));
        assertNotNull(notificationManager.getNotificationChannel("2"));
    }

    @Test
    public void eachTargetOpensItsScreen() throws InterruptedException {
        // Maps each target to its expected screen, relative to the app package; homework and
        // assignment share a screen, as do event and holiday, and an unknown target falls back to
        // SplashActivity.
        String[][] table = {
                {"homework", "activities.HomeWorkTabsActivity"}, {"trip", "Transport"},
                {"attendence", "Attendance"}, {"assignment", "activities.HomeWorkTabsActivity"},
                {"showcase", "ShowCase_updated"}, {"event", "calenderModule.Callendar_updated"},
                {"day_care", "DayCareModule.DaycareViewActivity"}, {"invoice", "activities.FeeReceiptActivity"},
                {"holiday", "calenderModule.Callendar_updated"},
                {"new_assignment", "NewAssignments.New_AssignmentsActivity"},
                {"notification", "Parent_NotificationView"}, {"progress_report", "activities.ProgressnewActivity"},
                {"exam", "Examtimetable"}, {"circular", "CircularsModule.CircularsActivity"},
                {"digital_content", "DigitalContent.DigitalContentActivity"}, {"welcome_message", "GridActivity"},
                {"online_exam", "OnlineExams.OnlineExamsActivity"}, {"no_such_target", "SplashActivity"},
        };
        for (String[] row : table) {
            // Clearing first makes index 0 this row's notification.
            notificationManager.cancelAll();
            deliver("{\"message\":\"Hello\",\"target\":\"" + row[0] + "\"}");
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
            // The row's target is the assertion message, so a failure names the mismatched target.
            assertEquals(row[0], "." + row[1], tapOf(notification).getComponent().getShortClassName());
        }
    }

    @Test
    public void popupTargetsStartThePopupAtOnce() throws InterruptedException {
        // Pairs each target with the notification_id the popup should carry: the push's "42" for
        // "notification", and the target name itself for the other two.
        String[][] table = {{"showcase", "showcase"}, {"notification", "42"}, {"circular", "circular"}};
        for (String[] row : table) {
            deliver("{\"message\":\"Sports day\",\"target\":\"" + row[0] + "\",\"notification_id\":\"42\"}");
            // Takes the oldest started activity off the queue, so each row checks its own popup.
            Intent popup = shadowOf(application).getNextStartedActivity();
            assertEquals(row[0], Notification_popup.class.getName(), popup.getComponent().getClassName());
            assertEquals("Sports day", popup.getStringExtra("msg"));
            assertEquals(row[0], row[1], popup.getStringExtra("notification_id"));
        }
        assertEquals("Sports day", shownText(Robolectric.buildActivity(Notification_popup.class,
                new Intent(application, Notification_popup.class).putExtra("msg", "Sports day")).setup().get()));
        // Parent_NotificationView shows the saved "notification_id" preference, so "42" here shows
        // that the "notification" push stored its id.
        assertEquals("42", shownText(Robolectric.buildActivity(Parent_NotificationView.class).setup().get()));
    }

    @Test
    public void malformedPushIsDroppedWithoutCrash() throws InterruptedException {
        // Has a message but no target.
        deliver("{\"message\":\"x\"}");
        // Sends an intent with no "message" extra; its only string entry is "title".
        Robolectric.buildService(MyFirebaseMessagingService.class).create()
                .withIntent(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "x"))
                .startCommand(0, 1);

        // Neither push posts anything, and reaching this line shows neither threw out of
        // startCommand.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void eachInvoiceNotificationOpensItsOwnInvoice() throws InterruptedException {
        deliver("{\"message\":\"Fee due\",\"target\":\"invoice\",\"invoice_id\":\"7\"}",
                "{\"message\":\"Fee due\",\"target\":\"invoice\",\"invoice_id\":\"8\"}");

        Set<String> opened = new HashSet<>();
        // If both pushes had reused one id, the second would replace the first and the set would
        // hold only "8".
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            opened.add(tapOf(posted.getNotification()).getStringExtra("invoice_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList("7", "8")), opened);
    }

    /** Delivers a voice message whose audio a loopback server answers, and awaits its download. */
    private void deliverVoiceMessage(int status, byte[] audio) throws Exception {
        // Port 0 lets the system choose a free port, which the push URL reads back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Sends the given status with a body of audio.length bytes; for the empty 404 body a
            // length of 0 makes HttpServer use chunked encoding.
            exchange.sendResponseHeaders(status, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            // voice_message_id is a JSON number, 9, while the calling screen is later expected to
            // receive it as the string "9".
            deliver("{\"message\":\"Listen\",\"target\":\"voice_message\",\"audio\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/a.mp3\",\"redirection_target\":\"homework\","
                    + "\"voice_message_id\":9}");
            // The download runs on its own thread, so this polls for up to about a second; in the
            // 404 case no notification comes and it times out.
            awaitNotification(100);
        } finally {
            // In finally, so the server stops and frees its port even if delivery throws.
            server.stop(0);
        }
    }

    @Test
    public void voiceMessageDownloadsAudioAndRings() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        deliverVoiceMessage(200, audio);

        // The expected location is the external cache directory under Pridevio/AssignmentFiles,
        // with the file named audioFile.mp3.
        File file = new File(application.getExternalCacheDir() + "/Pridevio/AssignmentFiles", "audioFile.mp3");
        assertTrue(Arrays.equals(audio, Files.readAllBytes(file.toPath())));
        assertEquals(file.getAbsolutePath(), new AppPreferences(application).getAudioFilePath());
        StatusBarNotification posted = notificationManager.getActiveNotifications()[0];
        // Voice messages use channel "2", and the tap opens the screen of the push's
        // redirection_target, "homework".
        assertEquals("2", posted.getNotification().getChannelId());
        assertEquals(".activities.HomeWorkTabsActivity",
                tapOf(posted.getNotification()).getComponent().getShortClassName());
        Intent calling = shadowOf(application).getNextStartedActivity();
        assertEquals(".CallingActivity", calling.getComponent().getShortClassName());
        // The calling screen receives the posted notification's id as a string, which lets it
        // refer to that notification.
        assertEquals(String.valueOf(posted.getId()), calling.getStringExtra("NOTIFICATION_ID"));
        assertEquals("9", calling.getStringExtra("voice_message_id"));
    }

    @Test
    public void voiceMessageNotFoundPostsNothing() throws Exception {
        deliverVoiceMessage(404, new byte[0]);

        // HttpURLConnection throws on the 404 status, so the download fails before a file is
        // written, and neither a notification nor an audio path is saved.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        assertNull(new AppPreferences(application).getAudioFilePath());
    }
}
