package downloader;

/** Why a download failed: a bad URL, an HTTP error status, an I/O error, or a disabled downloader. */
public class DownloadError {

    /**
     * The exception that ended the download; DownloadRequest never passes null.
     */
    public final Exception cause;

    DownloadError(Exception cause) {
        this.cause = cause;
    }
}
