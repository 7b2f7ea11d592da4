/*
 * Resolves a download file and its ".temp" partial file inside a directory, reports how many bytes
 * already exist, and writes chunks into a random-access file.
 */
package app.util;

import com.bytedance.sdk.openadsdk.oty.sya;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DownloadFileUtils {

    public static File prepareFile(String dir, String fileName){
        File file = new File(dir);
        // A regular file sitting on the directory path is deleted so mkdirs can create the
        // directory; the returned child file itself is not created.
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, fileName);
    }

    public static long getDownloadedLength(String dir, String fileName) {
        File file = prepareFile(dir, fileName);
        // The finished file wins; otherwise the ".temp" sibling's length is the resume point, and
        // 0 is returned if neither exists.
        if (file.exists()) {
            return file.length();
        } else {
            File temp = getTempFile(dir, fileName);
            if (temp.exists()) {
                return temp.length();
            }
        }
        return 0;
    }

    public static void writeBytes(RandomAccessFile randomAccessFile, byte[] bytes, int offset, int len, String message) throws IOException {
        try {
            randomAccessFile.seek(offset);
            // Copies from index 0 of the array; offset only sets the file position.
            randomAccessFile.write(bytes, 0, len);
        }catch (Throwable e){
            sya.ycx(e,"","","",69);
            throw e;
        }
    }

    public static File getTempFile(String dir, String fileName){
        File file = new File(dir);
        if (file.isFile()) {
            file.delete();
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file, fileName+".temp");
    }

}
