/*
 * Pause callback type that DownloadRequest accepts through setOnPauseListener.
 */
package downloader;

public interface OnPauseListener {
    void onPause();
}
