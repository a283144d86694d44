/*
 * Each start call ends in exactly one of these, posted to the main thread.
 */
package downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(DownloadError error);
}
