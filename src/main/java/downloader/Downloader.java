package downloader;

import android.content.Context;

/** The app's download client: fetches a URL into a file, reporting on the main thread. */
public final class Downloader {

    /**
     * Until initialize runs this is null, and every start reports an error.
     */
    static DownloadConfig config;

    private Downloader() {
    }

    public static void initialize(Context context, DownloadConfig downloadConfig) {
        config = downloadConfig;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }
}
