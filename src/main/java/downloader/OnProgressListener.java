/*
 * Receives a new Progress after each written chunk, on the main thread.
 */
package downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
