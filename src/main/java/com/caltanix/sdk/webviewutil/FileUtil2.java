/*
 * Static file helpers for the web bridge: turning a Uri into a filesystem path, copying a file or
 * Uri to a chosen location, and recursively deleting a directory. File and scheme-less Uris give
 * their path directly. Content Uris are either looked up through the MediaStore data column or
 * copied byte by byte into a destination file. The copy methods release their streams through
 * closeQuietly in a finally block, so streams are closed even when copying throws.
 */
package com.caltanix.sdk.webviewutil;

import encoded.strings.StringTable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil2 {
    /**
     * Depth-first: entries are removed before the directory itself, because a directory that still
     * has entries can't be deleted; failed deletes are not reported.
     */
    public static void deleteDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirectory(file);
                }
            }
            dir.delete();
        }
    }

    /**
     * Returns the Uri path for file or scheme-less Uris and the first row's data column for
     * content Uris. It returns null for other schemes, and also when the query gives no row or no
     * such column.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String type = uri.getScheme();
        String data = null;
        if (type == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(type)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(type)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null,
                null,null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }

        }
        return data;
    }

    /**
     * Copies in 8 KB chunks into dstDir/fileName, creating dstDir if needed, then asks the media
     * scanner to index the new file with a MIME type guessed from its extension; I/O failures are
     * printed, not thrown.
     */
    public static void copyFileToDir(Context context, String srcPath, String dstDir, String fileName) {
        FileInputStream in = null;
        FileOutputStream output = null;
        try {
            File fileOld = new File(srcPath);
            File dir = new File(dstDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            in = new FileInputStream(fileOld);
            File file = new File(dir, fileName);
            output = new FileOutputStream(file);
            byte[] buf = new byte[1024 * 8];
            int read;
            while ((read = in.read(buf)) != -1) {
                output.write(buf, 0, read);
            }
            output.flush();
            in.close();
            output.close();

            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            MediaScannerConnection.scanFile(context,new String[]{file.getAbsolutePath()},new String[]{mimeType},null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(output);
        }

    }

    /**
     * File and scheme-less Uris return their path without copying; a Uri whose scheme equals
     * StringTable.get(336) is streamed into dstPath and its absolute path returned; any other
     * scheme gives null. Open and I/O errors propagate to the caller.
     */
    public static String saveUriToFile(Context context, Uri sourceUri, String dstPath) throws Exception, NoSuchMethodError {
        if (sourceUri == null) {
            return null;
        }
        String type = sourceUri.getScheme();
        String data = null;
        if (type == null) {
            data = sourceUri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(type)) {
            data = sourceUri.getPath();
        } else if (sourceUri.getScheme().equals(StringTable.get(336))) {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream source = contentResolver.openInputStream(sourceUri);
            OutputStream output = null;
            try {
                File destFile = new File(dstPath);
                if (!destFile.getParentFile().exists()) {
                    destFile.getParentFile().mkdirs();
                }
                output = new FileOutputStream(destFile);

                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = source.read(buffer)) > 0) {
                    output.write(buffer, 0, byteCount);
                }
                data = destFile.getAbsolutePath();

                output.close();
                source.close();
            } finally {
                closeQuietly(output);
                closeQuietly(source);
            }
        }
        return data;
    }

    /**
     * Below API 29 no copy is made and the path comes from getPathFromUri. From API 29, which
     * FileUtils.copy needs, only content Uris are copied into dstDirectory, under a name like
     * cgs_web<current millis>.jpg for an image/jpeg source. Other schemes give null.
     */
    public static String copyUriToDirectory(Context context, Uri sourceUri, String dstDirectory) throws Exception, NoSuchMethodError {
        if (sourceUri == null) {
            return null;
        }
        String path = null;
        if (Build.VERSION.SDK_INT < 29) {
            Log.e("File", "clipPhotoPathSuccess SCHEME_FILE:" + sourceUri);
            path = getPathFromUri(context, sourceUri);
        } else if (ContentResolver.SCHEME_CONTENT.equals(sourceUri.getScheme())) {
            ContentResolver resolver = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String fileName = "cgs_web" + System.currentTimeMillis()+ "." + mime.getExtensionFromMimeType(resolver.
                getType(sourceUri));
            InputStream source = resolver.openInputStream(sourceUri);
            OutputStream output = null;
            try {
                File destFile = new File(dstDirectory, fileName);
                output = new FileOutputStream(destFile);

                FileUtils.copy(source, output);
                path = destFile.getAbsolutePath();

                output.close();
                source.close();
            } finally {
                closeQuietly(output);
                closeQuietly(source);
            }
        }
        return path;
    }

    /**
     * Null-safe close that discards IOException, so the finally blocks can call it even after an
     * explicit close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
