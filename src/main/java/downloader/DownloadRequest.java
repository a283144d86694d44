/*
 * Streams one URL into a file on a background thread and reports to listeners, each call posted to
 * the main looper's Handler so that it runs on the UI thread. Callers set listeners through the
 * chaining setters, then call start, which reads Downloader.config, so Downloader.initialize must
 * have run with an enabled config. Posts arrive in order: start, one progress per chunk, then
 * exactly one of completion or error.
 */
package downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** One download of a URL into dirPath/fileName, run on a thread of its own once started. */
public class DownloadRequest {

    private final String url;
    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartListener onStartListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;

    private DownloadRequest(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public DownloadRequest setOnStartListener(OnStartListener listener) {
        onStartListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Downloads on a background thread, overwriting an earlier file of the same name. */
    public void start(OnDownloadListener listener) {
        // A null config, meaning initialize never ran, counts as disabled; the error is still
        // posted rather than called directly, so listeners always run after start returns.
        if (Downloader.config == null || !Downloader.config.enabled) {
            mainHandler.post(() -> listener.onError(
                    new DownloadError(new IllegalStateException("The downloader is not enabled"))));
            return;
        }
        new Thread(() -> {
            try {
                if (onStartListener != null) {
                    mainHandler.post(onStartListener::onStart);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // For an error status such as 404, getInputStream throws, which reaches the catch
                // before any file is opened.
                try (InputStream in = connection.getInputStream()) {
                    // Is -1 when the response carries no Content-Length header.
                    long total = connection.getContentLengthLong();
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        // Each chunk gets a new Progress, so a lambda that runs later still sees
                        // its own counts; for example, a 20000-byte body read as 8192, 8192 and
                        // 3616 bytes reports 8192, 16384 and 20000.
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                            done += read;
                            Progress progress = new Progress(done, total);
                            if (onProgressListener != null) {
                                mainHandler.post(() -> onProgressListener.onProgress(progress));
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                // Posted only after the streams close and the connection drops, so the file is
                // complete when the listener runs.
                mainHandler.post(listener::onDownloadComplete);
            } catch (Exception e) {
                // Catches every Exception, so a bad URL or a write failure also ends in onError.
                mainHandler.post(() -> listener.onError(new DownloadError(e)));
            }
        }).start();
    }

    /** What Downloader.download gives; build() makes the request. */
    public static class Builder {

        private final String url;
        private final File file;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.file = new File(dirPath, fileName);
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, file);
        }
    }
}
