/*
 * Immutable downloader settings, built through Builder; the single flag gates every request.
 */
package downloader;

/** The downloader's settings; a downloader that is not enabled downloads nothing. */
public class DownloadConfig {

    final boolean enabled;

    private DownloadConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults to false, so a build without setEnabled(true) yields a config under which every
         * request fails.
         */
        private boolean enabled;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(enabled);
        }
    }
}
