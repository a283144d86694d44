/*
 * Plays the audio file whose path AppPreferences holds as soon as the screen is created, and
 * releases the player when the screen is destroyed.
 */
package com.pridevio.leads_strings;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;

import java.io.IOException;

import storage.AppPreferences;

/** The "call" screen of a voice message: plays the downloaded audio while it is open. */
public class CallingActivity extends Activity {

    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new MediaPlayer();
        try {
            player.setDataSource(new AppPreferences(this).getAudioFilePath());
            // Prepares synchronously, so start can follow at once; an I/O failure goes to the
            // catch and nothing plays.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
