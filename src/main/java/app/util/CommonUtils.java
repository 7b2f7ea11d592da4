/*
 * Stateless helpers that clamp a progress percentage, format milliseconds as minutes:seconds, and
 * set system bar visibility on a decor view according to the platform level.
 */
package app.util;

import android.os.Build;
import android.view.View;

public class CommonUtils {

    /**
     * Read once at class load for setFullScreen's branches.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;


    /**
     * 计算进度百分比
     */
    public static int percent(long position, long total) {
        // Truncates, then clamps to 0..100, and a non-positive total gives 0; e.g. 1500 of 1000
        // gives 150, which is clamped to 100.
        return Math.min(Math.max(0, total > 0 ? (int) (position * 1.0 / total * 100) : 0), 100);
    }


    public static String formatDuration(long duration) {
        StringBuilder sb = new StringBuilder();
        long m = duration / 1000 / 60;
        // Minutes are not wrapped at the hour: 3725000 ms gives m=62 and s=5, so the result is
        // "62:05".
        long s = duration % (60 * 60 * 1000) % (60 * 1000) / 1000;
        if (m >= 10) {
            sb.append(m);
        } else if (m > 0) {
            sb.append(0).append(m);
        } else {
            sb.append(0).append(0);
        }
        sb.append(":");
        if (s >= 10) {
            sb.append(s);
        } else if (s > 0) {
            sb.append(0).append(s);
        } else {
            sb.append(0).append(0);
        }
        return sb.toString();
    }


    /**
     * 全屏
     */
    public static void setFullScreen(View decorView, boolean isFullscreen) {
        if (decorView == null) {
            return;
        }
        // A true flag restores SYSTEM_UI_FLAG_VISIBLE, while false hides the bars with flags
        // chosen by platform level.
        if (isFullscreen) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            return;
        }
        if (sdkInt >= 19) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (sdkInt >= 16) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }
}
