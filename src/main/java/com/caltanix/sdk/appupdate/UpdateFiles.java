/*
 * Provides the directory that holds downloaded update files, and removes update files that belong
 * to other downloads.
 */
package com.caltanix.sdk.appupdate;

import android.content.Context;

import java.io.File;

final class UpdateFiles {

    static File getUpdateDir(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable; in that case an
        // "appupdate" folder under internal storage is used.
        File dir = context.getExternalFilesDir("appupdate");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "appupdate");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Keeps files named currentBaseName plus a dot and deletes the other regular files whose names
     * start with "cg_update_". With base "cg_update_7", "cg_update_7.apk" is kept but
     * "cg_update_70.apk" is deleted, because the dot blocks that prefix match. Returns false if
     * any delete fails; a missing directory counts as success.
     */
    static boolean deleteStaleFiles(File dir, String currentBaseName) {
        if (dir == null || !dir.isDirectory()) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        String currentPrefix = currentBaseName + ".";
        boolean success = true;
        for (File file : files) {
            if (!file.isFile() || !file.getName().startsWith("cg_update_")) {
                continue;
            }
            if (!file.getName().startsWith(currentPrefix)) {
                success &= !file.exists() || file.delete();
            }
        }
        return success;
    }
}
