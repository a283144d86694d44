/*
 * Checks under Robolectric that CallingActivity plays the path saved in AppPreferences and
 * releases its player when destroyed.
 */
package com.pridevio.leads_strings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import storage.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class CallingActivityTest {

    @Test
    public void playsTheSavedAudioUntilClosed() {
        String path = "/cache/Pridevio/AssignmentFiles/audioFile.mp3";
        new AppPreferences(RuntimeEnvironment.getApplication()).saveAudioFilePath(path);
        // Registers the path with the shadow player as 1000 ms long with no preparation delay, so
        // the activity's prepare and start can succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ActivityController<CallingActivity> controller = Robolectric.buildActivity(CallingActivity.class).setup();
        // Reaches the activity's package-private player field, which this test can see because it
        // shares the package.
        ShadowMediaPlayer player = shadowOf(controller.get().player);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(State.STARTED, player.getState());

        controller.destroy();
        // END is the state that release leaves, so this shows that onDestroy released the player.
        assertEquals(State.END, player.getState());
    }
}
