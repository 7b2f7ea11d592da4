/*
 * Helpers for listing, extracting and creating ZIP archives with java.util.zip. The extraction
 * methods open a ZipFile and walk its entries. They check each output path against the target
 * directory with isInsideDirectory and stream the bytes through a 1024-byte buffer. The
 * compression methods write through a ZipOutputStream; zipFiles feeds every source into the
 * recursive private zipFile, which turns directories into path prefixes. Names pass through a
 * GB2312 / ISO-8859-1 byte reinterpretation in one direction or the other depending on the method.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.net.Uri;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * @description ZIP文件工具类
 */

public class ZipUtils {

    private static final String TAG = "ZipUtils";
    private static final int BUFF_SIZE = 1024;

    public static Enumeration<?> getEntriesEnumeration(File zipFile) throws ZipException, IOException
    {
        ZipFile zf = new ZipFile(zipFile);
        // Entries come back in archive order.
        return zf.entries();
    }


    /**
     * Names are returned in enumeration order, each passed through getEntryName.
     */
    public static ArrayList<String> getEntriesNames(File zipFile) throws ZipException, IOException
    {
        ArrayList<String> entryNames = new ArrayList<String>();
        Enumeration<?> entries = getEntriesEnumeration(zipFile);
        while (entries.hasMoreElements())
        {
            ZipEntry entry = ((ZipEntry) entries.nextElement());
            entryNames.add(getEntryName(entry));
        }
        return entryNames;
    }


    public static String getEntryComment(ZipEntry entry) throws UnsupportedEncodingException
    {
        // Takes the comment's GB2312 bytes and reads them back as ISO-8859-1, one char per byte;
        // for an entry without a comment getComment returns null, so this throws
        // NullPointerException.
        return new String(entry.getComment().getBytes("GB2312"), "8859_1");
    }


    public static String getEntryName(ZipEntry entry) throws UnsupportedEncodingException
    {
        // Applies the same byte reinterpretation to the entry name; upZipSelectedFile and the
        // recursive zipFile apply the reverse conversion.
        return new String(entry.getName().getBytes("GB2312"), "8859_1");
    }


    /**
     * 确保解压出的文件位于目标目录内
     *
     * @param outputFile 解压出的文件
     * @param destDirectory 指定解压目录
     */
    private static void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
        // The check throws a plain Exception, so upZipFile stops at the first entry that would
        // land outside the directory.
        if (!isInsideDirectory(outputFile, destDirectory)) {
            throw new Exception(String.format("File is outside extraction targetdirectory."));
        }
    }


    private static boolean isInsideDirectory(File file, String directory) throws IOException {
        // Canonical paths resolve .. segments and symlinks before the comparison, so an entry ../x
        // under /data/out becomes /data/x and fails.
        String dirPath = new File(directory).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside/f from matching /data/out;
        // the directory itself also counts as inside.
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }


    /**
     * Extracts every entry under descDir. The entry name is appended with no separator, so descDir
     * must end with one: /data/out/ plus a/b.txt gives /data/out/a/b.txt.
     */
    public static void upZipFile(File zipFile, String descDir) throws Exception
    {
        File pathFile = new File(descDir);
        if (!pathFile.exists())
        {
            pathFile.mkdirs();
        }
        ZipFile zip = new ZipFile(zipFile);
        try
        {
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
        {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream in = zip.getInputStream(entry);
            String outPath = (descDir + entry.getName());
            // 判断路径是否存在,不存在则创建文件路径

            if (entry.isDirectory()) {
                in.close();
                outPath.trim();
                File descDirS = new File(outPath);
                // The path check runs before mkdir; mkdir creates only the last level and its
                // result is ignored, while file entries create their own parents with mkdirs.
                ensureZipPathSafety(descDirS, descDir);
                descDirS.mkdir();
            } else {
                File file = new File(outPath);
                // The path is checked before any parent or file is created, so a rejected entry
                // creates nothing, though files from earlier entries remain.
                ensureZipPathSafety(file, descDir);
                // An existing file is reused as it is; the FileOutputStream below truncates it
                // before writing.
                if (!file.exists())
                {
                    File parent = file.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                }
                // 写出文件内容
                OutputStream out = new FileOutputStream(file);
                byte[] buf1 = new byte[BUFF_SIZE];
                int len;
                while ((len = in.read(buf1)) > 0)
                {
                    out.write(buf1, 0, len);
                }
                in.close();
                out.close();
                // Logs once per file entry at level d, naming the target directory rather than the
                // file.
                LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.TOOLS_MODULE).logLevel(CGLog.LogLevel.d).logs(String.format("upZipFile success:%s", descDir)).build());
            }
        }
        }
        finally
        {
            // The finally block closes the archive even when a path check throws.
            zip.close();
        }

    }


    /**
     * 解压文件名包含传入文件名的文件
     *
     * @param zipFile 要解压的文件
     * @param descDir 指定解压目录
     * @return 解压文件列表
     */
    public static ArrayList<File> upZipSelectedFile(File zipFile, String descDir, String fileName)
            throws ZipException, IOException
    {
        ArrayList<File> files = new ArrayList<File>();
        File pathFile = new File(descDir);
        if (!pathFile.exists())
        {
            // mkdir creates only the last level here, unlike the mkdirs call in upZipFile.
            pathFile.mkdir();
        }
        ZipFile zip = new ZipFile(zipFile);
        try
        {
        for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
        {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String zipEntryName = entry.getName();
            // Entries are chosen by substring, so a fileName of log matches both app/log.txt and
            // catalog.db.
            if (zipEntryName.contains(fileName))
            {
                InputStream in = zip.getInputStream(entry);
                // Here a separator is inserted, so descDir need not end with one.
                String outPath = (descDir + File.separator + zipEntryName);
                // Reverses getEntryName: the ISO-8859-1 bytes are read back as GB2312.
                outPath = new String(outPath.getBytes("8859_1"), "GB2312");
                // 判断路径是否存在,不存在则创建文件路径
                File file = new File(outPath);
                // A path outside descDir throws ZipException after the entry stream is closed;
                // files already extracted stay on disk and no list is returned.
                if (!isInsideDirectory(file, descDir))
                {
                    in.close();
                    throw new ZipException("File is outside extraction target directory.");
                }
                if (!file.exists())
                {
                    File parent = file.getParentFile();
                    if (!parent.exists())
                    {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                }
                // 写出文件内容
                OutputStream out = new FileOutputStream(file);
                byte[] buf1 = new byte[BUFF_SIZE];
                int len;
                while ((len = in.read(buf1)) > 0)
                {
                    out.write(buf1, 0, len);
                }
                in.close();
                out.close();
                // Only files that were written are collected, in archive order.
                files.add(file);
            }
        }
        }
        finally
        {
            zip.close();
        }
        return files;
    }


    /**
     * Compresses one file into one entry named by its base name, so /a/b/report.txt becomes
     * report.txt. It returns the archive as a File, or prints the stack trace and returns null on
     * any exception.
     */
    public static File zipFile(String sourceFilename, String targetFilename)
    {
        try
        {
            FileOutputStream fos = new FileOutputStream(targetFilename);
            ZipOutputStream zos = new ZipOutputStream(fos);
            FileInputStream in = null;
            try
            {
            File sourceFile = new File(sourceFilename);

            in = new FileInputStream(sourceFile);

            zos.putNextEntry(new ZipEntry(sourceFile.getName()));
            byte[] buf = new byte[BUFF_SIZE];
            int len = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) >= 0)
            {
                zos.write(buf, 0, len);
            }
            zos.closeEntry();
            zos.close();
            in.close();
            return new File(targetFilename);
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
                try
                {
                    zos.close();
                }
                finally
                {
                    fos.close();
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static void zipFile(File fileToZip, ZipOutputStream zipout, String fileParentName) throws FileNotFoundException,
            IOException
    {
        // The entry path is the parent prefix, a separator and the name; an empty prefix gives a
        // root entry, so a directory logs holding a.txt yields logs/a.txt with the / separator
        // used on Android.
        String entryName = fileParentName + (fileParentName.trim().length() == 0 ? "" : File.separator) + fileToZip.getName();
        // The name is reinterpreted from ISO-8859-1 bytes as GB2312, the same conversion
        // upZipSelectedFile applies to output paths.
        entryName = new String(entryName.getBytes("8859_1"), "GB2312");
        if (fileToZip.isDirectory())
        {
            // A directory adds no entry of its own; its children carry its name as their prefix,
            // so an empty directory leaves nothing in the archive.
            File[] files = fileToZip.listFiles();
            for (File file : files)
            {
                zipFile(file, zipout, entryName);
            }
        }
        else
        {
            byte[] buf1 = new byte[BUFF_SIZE];
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileToZip), BUFF_SIZE);
            zipout.putNextEntry(new ZipEntry(entryName));
            int count;
            while ((count = bis.read(buf1)) != -1)
            {
                zipout.write(buf1, 0, count);
            }
            bis.close();
            zipout.flush();
            zipout.closeEntry();
        }
    }

    /**
     * 压缩通过 URI 指定的单个文件
     * zipFile(File fileToZip, ZipOutputStream zipout, String fileParentName)中只能操作文件路径。
     */
    public static File zipFileUri(Uri fileUri, Context context) {
        try {
            // The output is always compressed.zip in the app's files directory, so each call
            // overwrites the previous archive.
            File outputZip = new File(context.getFilesDir(), "compressed.zip");  // 输出的 zip 文件
            FileOutputStream fileOutputStream = new FileOutputStream(outputZip);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
            InputStream inputStream = null;
            try {
            // For a URI with no path segments the name is null; new ZipEntry(null) then throws
            // NullPointerException, which is caught below, and null is returned.
            String zipEntryName = getFileName(fileUri);  // zip 文件内的文件名
            zipOutputStream.putNextEntry(new ZipEntry(zipEntryName));
            // The content is read through the ContentResolver, so content URIs work without a file
            // path.
            inputStream = context.getContentResolver().openInputStream(fileUri);  // 通过 content URI 读取
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[BUFF_SIZE];
            int length;
            while ((length = bufferedInputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, length);
            }
            zipOutputStream.closeEntry();
            bufferedInputStream.close();
            zipOutputStream.close();
            return outputZip;  // 返回生成的 zip 文件
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                try {
                    zipOutputStream.close();
                } finally {
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getFileName(Uri uri) {
        // Returns the last path segment, or null when the URI has no path.
        List<String> pathSegments = uri.getPathSegments();
        if (!pathSegments.isEmpty()) {
            // 返回路径的最后一段（文件名）
            return uri.getLastPathSegment();
        }
        return null;
    }


    /**
     * 压缩文件
     *
     * @param srcFiles 要压缩的文件列表
     * @param descDir 压缩后生成的文件
     */
    public static void zipFiles(Collection<File> srcFiles, File descDir) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(descDir);
        // BUFF_SIZE bytes of buffering sit between the zip stream and the file.
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(fos, BUFF_SIZE));
        try
        {
        // Each source goes in at the root with an empty prefix, and zipFile walks directories
        // recursively.
        for (File srcFile : srcFiles)
        {
            zipFile(srcFile, zipout, "");
        }
        zipout.close();
        }
        finally
        {
            try
            {
                zipout.close();
            }
            finally
            {
                fos.close();
            }
        }
    }

    public static void zipFiles(Collection<File> srcFiles, File descDir, String comment) throws IOException
    {
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(descDir), BUFF_SIZE));
        for (File srcFile : srcFiles)
        {
            zipFile(srcFile, zipout, "");
        }
        // The comment is set before close, because close writes it at the end of the central
        // directory.
        zipout.setComment(comment);
        zipout.close();
    }

}
