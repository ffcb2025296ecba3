// Stand-in for Google Play services moduleinstall ModuleInstallStatusUpdate: the state and progress of an install.
package com.google.android.gms.common.moduleinstall;

/**
 * Holds an install state code and optional byte progress, both fixed at construction and read back
 * unchanged.
 */
public final class ModuleInstallStatusUpdate {
    public static final class ProgressInfo {
        private final long bytesDownloaded;
        private final long totalBytesToDownload;

        public ProgressInfo(long bytesDownloaded, long totalBytesToDownload) {
            this.bytesDownloaded = bytesDownloaded;
            this.totalBytesToDownload = totalBytesToDownload;
        }

        public long getBytesDownloaded() {
            return bytesDownloaded;
        }

        public long getTotalBytesToDownload() {
            return totalBytesToDownload;
        }
    }

    private final int installState;
    private final ProgressInfo progressInfo;

    public ModuleInstallStatusUpdate(int installState, ProgressInfo progressInfo) {
        this.installState = installState;
        this.progressInfo = progressInfo;
    }

    public int getInstallState() {
        return installState;
    }

    /** Null unless the install is downloading. */
    public ProgressInfo getProgressInfo() {
        return progressInfo;
    }
}
