/*
 * Receives push data messages, turns the JSON in their "message" entry into a system notification
 * whose tap opens a screen chosen by the message's target, and for some targets opens a popup or
 * call screen at once. onMessageReceived sets the title and preferences, handleMessageData parses
 * the JSON into fields, and showNotification reads those fields to pick the screen, build a
 * PendingIntent and post the notification. Voice messages take a longer path: the audio is
 * downloaded first, and showNotification is called only when the download completes. It then
 * starts CallingActivity, switches to channel "2" and lets showMessageNotification set
 * launchIntent from the redirection target before posting. The methods pass their inputs through
 * instance fields rather than parameters, so message, target and the ids must be set before
 * showNotification runs.
 */
package com.pridevio.leads_strings.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pridevio.leads_strings.Attendance;
import com.pridevio.leads_strings.CallingActivity;
import com.pridevio.leads_strings.CircularsModule.CircularsActivity;
import com.pridevio.leads_strings.DayCareModule.DaycareViewActivity;
import com.pridevio.leads_strings.DigitalContent.DigitalContentActivity;
import com.pridevio.leads_strings.Examtimetable;
import com.pridevio.leads_strings.GridActivity;
import com.pridevio.leads_strings.NewAssignments.New_AssignmentsActivity;
import com.pridevio.leads_strings.Notification_popup;
import com.pridevio.leads_strings.OnlineExams.OnlineExamsActivity;
import com.pridevio.leads_strings.Parent_NotificationView;
import com.pridevio.leads_strings.R;
import com.pridevio.leads_strings.ShowCase_updated;
import com.pridevio.leads_strings.SplashActivity;
import com.pridevio.leads_strings.Transport;
import com.pridevio.leads_strings.activities.FeeReceiptActivity;
import com.pridevio.leads_strings.activities.HomeWorkTabsActivity;
import com.pridevio.leads_strings.activities.ProgressnewActivity;
import com.pridevio.leads_strings.calenderModule.Callendar_updated;

import java.io.File;
import java.util.Calendar;

import storage.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import downloader.DownloadConfig;
import downloader.DownloadError;
import downloader.Downloader;
import downloader.OnCancelListener;
import downloader.OnDownloadListener;
import downloader.OnPauseListener;
import downloader.OnProgressListener;
import downloader.OnStartListener;
import downloader.Progress;

/**
 * handleMessageData writes the fields below from each incoming message, and the notification
 * methods read them afterwards, so they act as the hand-off between parsing and posting.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * message is the body text from the JSON; title is set to the app name each time a message is
     * received.
     */
    String message, title;
    /**
     * target selects the screen in both target chains. notificationId is set only for showcase or
     * when the JSON has notification_id, and it is passed to the popup and saved in preferences
     * for the "notification" target.
     */
    String target, notificationId;
    NotificationManager notificationManager;
    /**
     * A field rather than a local because showMessageNotification sets it for voice messages, and
     * showNotification then wraps that same object in the PendingIntent it posts.
     */
    Intent launchIntent;
    /**
     * Matches the ids of the two channels made in onCreate; showNotification switches it to "2"
     * for voice messages.
     */
    String channelId = "1";
    /**
     * Created in onMessageReceived; showNotification, showMessageNotification and the download
     * callback use it to save the notification id and the audio file path.
     */
    AppPreferences prefs;
    /**
     * Empty unless the JSON carried invoice_id; it is passed to FeeReceiptActivity for the invoice
     * target.
     */
    String invoiceId = "";

    //voice message module data
    String audioUrl, redirectionTarget;
    /**
     * Sent to CallingActivity as a string, so it reads "0" when no voice_message_id was given.
     */
    int voiceMessageId = 0;

    /**
     * Called by showNotification for voice messages with the redirection target. It uses the same
     * target names as showNotification except voice_message, sends any unmatched name to
     * SplashActivity, and leaves the chosen intent in launchIntent for the caller.
     */
    private void showMessageNotification(String target) {
        Calendar calendar = Calendar.getInstance();
        // Millisecond plus twice the day of month, so it ranges from 2 to 1061; at 450 ms on the
        // 12th it is 450 + 12 + 12 = 474. Here it is only the PendingIntent request code.
        int notifyId = calendar.get(Calendar.MILLISECOND)
                + calendar.get(Calendar.DAY_OF_MONTH)
                + calendar.get(Calendar.DAY_OF_MONTH);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent;
        if (target.equals("homework")) {

            launchIntent = new Intent(this, HomeWorkTabsActivity.class);

        } else if (target.equals("trip")) {

            launchIntent = new Intent(this, Transport.class);

        } else if (target.equals("attendence")) {

            launchIntent = new Intent(this, Attendance.class);

        } else if (target.equals("assignment")) {

            // For assignment the body text goes along as the "type" extra.
            launchIntent = new Intent(this, HomeWorkTabsActivity.class).putExtra("type", message);

        } else if (target.equals("showcase")) {

            intent = new Intent(this, Notification_popup.class);
            // A service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is needed to start
            // the popup; the popup opens at once, before any notification is tapped.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", "showcase");
            startActivity(intent);

            launchIntent = new Intent(this, ShowCase_updated.class);

        } else if (target.equals("event")) {

            launchIntent = new Intent(this, Callendar_updated.class);


        } else if (target.equals("day_care")) {

            launchIntent = new Intent(this, DaycareViewActivity.class);

        } else if (target.equals("invoice")) {

            // Carries invoiceId, which is "" when the payload had no invoice_id.
            launchIntent = new Intent(this, FeeReceiptActivity.class)
                    .putExtra("invoice_id", invoiceId);

        } else if (target.equals("holiday")) {

            launchIntent = new Intent(this, Callendar_updated.class);

        } else if (target.equals("notification")) {

            intent = new Intent(this, Notification_popup.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", notificationId);
            startActivity(intent);
            launchIntent = new Intent(this, Parent_NotificationView.class);
            // prefs is non-null here because onMessageReceived creates it before any parsing
            // starts.
            prefs.saveString("notification_id", notificationId);

        } else if (target.equals("progress_report")) {
            launchIntent = new Intent(this, ProgressnewActivity.class);
        } else if (target.equals("new_assignment")) {
            launchIntent = new Intent(this, New_AssignmentsActivity.class);
        } else if (target.equals("exam")) {
            launchIntent = new Intent(this, Examtimetable.class);
        } else if (target.equals("circular")) {
            intent = new Intent(this, Notification_popup.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", "circular");
            startActivity(intent);
            launchIntent = new Intent(this, CircularsActivity.class);
        } else if (target.equals("digital_content")) {
            launchIntent = new Intent(this, DigitalContentActivity.class);
        } else if (target.equals("welcome_message")) {
            launchIntent = new Intent(this, GridActivity.class);
        } else if (target.equals("online_exam")) {
            launchIntent = new Intent(this, OnlineExamsActivity.class);
        }else {
            // Any target not named above opens SplashActivity.
            launchIntent = new Intent(this, SplashActivity.class);
        }
        // showNotification sets these same flags again on this object before it makes the
        // PendingIntent it posts.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notifyId,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Raw resource URI for the tone. Builders below O take it directly, while from O the
        // channel made in onCreate carries the sound.
        Uri attn = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.tone);

        // Builders are prepared here only; the caller posts the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // channelId is "2" at this point, since showNotification switches it before calling.
            new Notification.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setChannelId(channelId);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Only API 23 takes this branch; other levels below O fall to the else branch.
            new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(attn);
        } else {
            new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(attn)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);
        }
    }

    /**
     * Downloads the voice message audio to a fixed file under the external cache directory. Only
     * on completion does it save the path and call showNotification, so a voice message is shown
     * only after its audio is on disk.
     */
    private void downloadAudio(String url) {
        DownloadConfig config = DownloadConfig
                .newBuilder()
                .setEnabled(true)
                .build();
        // The downloader is initialized with the same config on every call, before download is
        // used.
        Downloader.initialize(getApplicationContext(), config);
        // The file name is fixed, so every voice message is written to the same path.
        Downloader.download(url, getApplicationContext().getExternalCacheDir() + "/Pridevio/AssignmentFiles", "audioFile.mp3")
                .build()
                .setOnStartListener(new OnStartListener() {
                    @Override
                    public void onStart() {

                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Rebuilds the same directory and name given to download, so the saved
                        // path points at the finished file.
                        File file = new File(getApplicationContext().getExternalCacheDir()+ "/Pridevio/AssignmentFiles", "audioFile.mp3");
                        prefs.saveAudioFilePath(file.getAbsolutePath());
                        // Passes the message field as it stands when the download finishes, not as
                        // it was when the download started.
                        showNotification(message);
                    }

                    // A failed download posts nothing and saves no path.
                    @Override
                    public void onError(DownloadError error) {

                    }
                });
    }


    /**
     * The "message" data entry holds a JSON object that must have "message" and "target". A
     * missing key throws JSONException: the error is printed and the message is dropped.
     */
    private void handleMessageData(RemoteMessage remoteMessage) {
        // Never null here, because onMessageReceived checks this entry before calling.
        String jsonMsg = remoteMessage.getData().get("message");
        Log.e("received_Msg", jsonMsg);
        try {
            // For example, {"message":"Fees due","target":"invoice","invoice_id":"77"} sets
            // message, target and invoiceId, leaves notificationId as it was, and is posted
            // through the Handler below.
            JSONObject jsonObject = new JSONObject(jsonMsg);
            message = jsonObject.getString("message");
            target = jsonObject.getString("target");

            if (jsonObject.has("invoice_id"))
                invoiceId = jsonObject.getString("invoice_id");

            // showcase uses a fixed notificationId instead of reading one from the JSON.
            if (target.equals("showcase")) {
                notificationId = "showcase";
            } else if(target.equals("voice_message")) {
                // A voice_message without "audio" starts no download, so no notification appears
                // for it.
                if(jsonObject.has("audio")) {
                    audioUrl =  jsonObject.getString("audio");
                    // A missing redirection_target throws before downloadAudio runs, so the catch
                    // below drops the whole message.
                    redirectionTarget = jsonObject.getString("redirection_target");
                    // Only starts the download; showNotification runs later from its completion
                    // callback.
                    downloadAudio(audioUrl);
                    if(jsonObject.has("voice_message_id"))
                    voiceMessageId = jsonObject.getInt("voice_message_id");
                }
            }
            else if (jsonObject.has("notification_id")) {
                notificationId = jsonObject.getString("notification_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning skips posting, so a malformed payload shows nothing.
            return;
        }
        // Voice messages are posted from the download callback instead, so they skip this step.
        if(!target.equals("voice_message")) {
        if (remoteMessage.getData() != null) {
            // Hands the work to the main thread's looper; the runnable reads message and the other
            // fields when it runs, not when it is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showNotification(message);
                }
            });
        }
    }
    }
    /**
     * Picks the launch screen from target and starts a popup or call screen at once for some
     * targets. It then wraps launchIntent in a PendingIntent and posts the notification under
     * notifyId. The parameter shadows the message field and supplies the body, while title comes
     * from the field.
     */
    private void showNotification(String message) {
        Calendar calendar = Calendar.getInstance();
        // Notification id derived from the current time
        int notifyId = calendar.get(Calendar.MILLISECOND)
                + calendar.get(Calendar.DAY_OF_MONTH)
                + calendar.get(Calendar.DAY_OF_MONTH);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent;
        if (target.equals("homework")) {

            launchIntent = new Intent(this, HomeWorkTabsActivity.class);

        } else if (target.equals("trip")) {

            launchIntent = new Intent(this, Transport.class);

        } else if (target.equals("attendence")) {

            launchIntent = new Intent(this, Attendance.class);

        } else if (target.equals("assignment")) {

            launchIntent = new Intent(this, HomeWorkTabsActivity.class).putExtra("type", message);

        } else if (target.equals("showcase")) {

            intent = new Intent(this, Notification_popup.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", "showcase");
            startActivity(intent);
            launchIntent = new Intent(this, ShowCase_updated.class);

        } else if (target.equals("event")) {

            launchIntent = new Intent(this, Callendar_updated.class);


        } else if (target.equals("day_care")) {

            launchIntent = new Intent(this, DaycareViewActivity.class);

        } else if (target.equals("invoice")) {

            launchIntent = new Intent(this, FeeReceiptActivity.class)
                    .putExtra("invoice_id", invoiceId);

        } else if (target.equals("holiday")) {

            launchIntent = new Intent(this, Callendar_updated.class);

        } else if (target.equals("new_assignment")) {
            launchIntent = new Intent(this, New_AssignmentsActivity.class);
        } else if (target.equals("notification")) {
            intent = new Intent(this, Notification_popup.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", notificationId);
            startActivity(intent);
            launchIntent = new Intent(this, Parent_NotificationView.class);
            prefs.saveString("notification_id", notificationId);
        } else if(target.equals("voice_message")) {
            // This branch sets no launchIntent itself: showMessageNotification below fills it from
            // redirectionTarget, and that intent becomes the tap target of the posted
            // notification.
            intent = new Intent(this, CallingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The call screen gets this notification's id as a string, such as "474", which is the
            // same id passed to notify below.
            intent.putExtra("NOTIFICATION_ID", String.valueOf(notifyId));
            intent.putExtra("voice_message_id", String.valueOf(voiceMessageId));
            startActivity(intent);
            // Puts the posted notification on the voice messages channel made in onCreate.
            channelId = "2";
            // Must run before the PendingIntent is made below, since it is what sets launchIntent
            // for this target; for popup targets it also starts the popup.
            showMessageNotification(redirectionTarget);
        }else if (target.equals("progress_report")) {
            launchIntent = new Intent(this, ProgressnewActivity.class);
        } else if (target.equals("exam")) {
            launchIntent = new Intent(this, Examtimetable.class);
        } else if (target.equals("circular")) {
            intent = new Intent(this, Notification_popup.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("msg", message);
            intent.putExtra("notification_id", "circular");
            startActivity(intent);
            launchIntent = new Intent(this, CircularsActivity.class);
        } else if (target.equals("digital_content")) {
            launchIntent = new Intent(this, DigitalContentActivity.class);
        } else if (target.equals("welcome_message")) {
            launchIntent = new Intent(this, GridActivity.class);
        } else if (target.equals("online_exam")) {
            launchIntent = new Intent(this, OnlineExamsActivity.class);
        }else {
            // Any target not named above opens SplashActivity.
            launchIntent = new Intent(this, SplashActivity.class);
        }
        // The flags are applied before the PendingIntent is created so that they take effect. With
        // FLAG_IMMUTABLE, the intent cannot be changed when the notification fires; the request
        // code notifyId keeps each notification's extras apart from an earlier one's.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notifyId,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE
        );

        // Same tone URI as in showMessageNotification, used only by the builders below O.
        Uri attn = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.tone);

        // From O, sound and importance come from the channel, so the builder sets neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentText(message).setAutoCancel(true).setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentIntent(pendingIntent).setOngoing(true)
                    .setChannelId(channelId)
                    .build();

            // A notification with the same id that is still showing is replaced; ids span 2 to
            // 1061, so two messages can share one.
            notificationManager.notify(notifyId, notification);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Only API 23 takes this branch; it adds the large icon and is not marked ongoing.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(attn)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(notifyId, builder.build());
        } else {
            // Levels below O other than 23 show no large icon, and ongoing keeps the notification
            // from being swiped away until a tap lets auto-cancel remove it.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSound(attn)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            notificationManager.notify(notifyId, builder.build());

        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a notification posted to a channel that does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The tone is set on the channel because from O a builder's own sound is not used for
            // channel notifications.
            Uri attn = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The ids match channelId: "1" for ordinary messages and "2" for voice messages.
            String[][] channels = {{"1", "Messages"}, {"2", "Voice messages"}};
            for (String[] channel : channels) {
                // High importance lets these channels make sound and show as heads-up
                // notifications.
                NotificationChannel notificationChannel = new NotificationChannel(
                        channel[0], channel[1], NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(attn, attributes);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Every notification uses the app name as its title.
        title = getString(R.string.app_name);
        // Created here, before handleMessageData can reach code that saves to it.
        prefs = new AppPreferences(this);

        // Messages with no "message" data entry, such as those with only a notification payload,
        // do not reach handleMessageData.
        if (remoteMessage.getData() != null && remoteMessage.getData().get("message") != null) {
            handleMessageData(remoteMessage);
        }
    }
}
