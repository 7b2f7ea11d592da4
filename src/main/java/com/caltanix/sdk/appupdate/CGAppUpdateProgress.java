/*
 * A snapshot of download progress: the percent comes from a per-mille position, and negative byte
 * counts are clamped to 0.
 */
package com.caltanix.sdk.appupdate;

import com.caltanix.sdk.proguardkeep.Proguard;

public final class CGAppUpdateProgress implements Proguard {

    private final float percent;
    private final long downloadedBytes;
    private final long totalBytes;

    CGAppUpdateProgress(int positionPermille, long downloadedBytes, long totalBytes) {
        // The position is clamped to 0..1000 and then divided by 10. For example, 455 gives 45.5,
        // 1234 gives 100.0 and -5 gives 0.0.
        this.percent = Math.max(0, Math.min(1000, positionPermille)) / 10.0f;
        this.downloadedBytes = Math.max(0, downloadedBytes);
        this.totalBytes = Math.max(0, totalBytes);
    }

    public float getPercent() {
        return percent;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
