/*
 * Posted to the main thread just before the connection opens.
 */
package downloader;

public interface OnStartListener {
    void onStart();
}
