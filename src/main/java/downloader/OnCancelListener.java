package downloader;

/** Nothing cancels a download yet, so this listener declares no method. */
public interface OnCancelListener {
}
