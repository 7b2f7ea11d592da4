package com.caltanix.sdk.download;

import com.caltanix.sdk.proguardkeep.Proguard;

/** Progress snapshot for a file download. */
public final class CGFileDownloadProgress implements Proguard {

    private final int permille;
    private final float percent;
    private final long downloadedBytes;
    private final long totalBytes;

    /**
     * permille is clamped to 0-1000 and byte counts to at least 0. Example: 1234 becomes 1000 with
     * percent 100.0, and 537 gives 53.7.
     */
    CGFileDownloadProgress(int permille, long downloadedBytes, long totalBytes) {
        this.permille = Math.max(0, Math.min(1000, permille));
        this.percent = this.permille / 10f;
        this.downloadedBytes = Math.max(0L, downloadedBytes);
        this.totalBytes = Math.max(0L, totalBytes);
    }

    /** Returns the number of bytes downloaded so far. */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** Returns one-decimal download progress in a 0-100 range. */
    public float getPercent() {
        return percent;
    }

    /** Returns normalized progress in a 0-1000 range. */
    public int getPermille() {
        return permille;
    }

    /** Returns the total size in bytes. */
    public long getTotalBytes() {
        return totalBytes;
    }
}
