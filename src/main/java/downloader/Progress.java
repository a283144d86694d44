package downloader;

/** How far a download has come: the bytes so far and the total, -1 when the server names none. */
public class Progress {

    public final long currentBytes;
    /**
     * -1 when unknown, so check it before dividing.
     */
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
