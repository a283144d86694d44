/*
 * Wraps the private "app_preferences" SharedPreferences file with plain string access, plus a
 * named key for the downloaded audio file's path.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored values, kept in one SharedPreferences file. */
public class AppPreferences {

    private static final String AUDIO_FILE_PATH = "audio_file_path";

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public void saveString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk later, so getString sees
        // the value immediately.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // Returns null for a key that was never saved.
        return preferences.getString(key, null);
    }

    public void saveAudioFilePath(String path) {
        saveString(AUDIO_FILE_PATH, path);
    }

    public String getAudioFilePath() {
        return getString(AUDIO_FILE_PATH);
    }
}
