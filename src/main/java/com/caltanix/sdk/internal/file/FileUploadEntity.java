/*
 * Builds a multipart/form-data body holding one file, collects its bytes in memory and then copies
 * them to a given stream. A key and a file are set through the constructor or addFile, and writeTo
 * then writes an opening part, the file part with its headers and content, and the closing
 * boundary into the shared buffer before copying it out. A failure while reading the file is kept
 * in a field and rethrown by writeTo, so after a failed read neither the closing boundary nor the
 * copy happens. The content type of the file part is looked up by extension in the static map.
 */
package com.caltanix.sdk.internal.file;

import android.text.TextUtils;

import com.android.volley.Header;
import com.android.volley.VolleyLog;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;

public class FileUploadEntity implements Proguard{
    private static final String TAG = "FileUploadEntity";

    public static String IMG_TYPE="img";
    /**
     * Keys are lower-case extensions without the dot; the lookup lower-cases the extension with
     * the root locale, so "PNG" finds image/png.
     */
    public static HashMap<String,String> hashMap=new HashMap<>();
    static {
        hashMap.put("png","image/png");
        hashMap.put("gif","image/gif");
        hashMap.put("jpg","image/jpeg");
        hashMap.put("jpeg","image/jpeg");
        hashMap.put("bmp","image/bmp");
    }
    /**
     * Must match the boundary named in getContentType, since the receiver splits the parts on this
     * text.
     */
    private static final String BOUNDARY = "__FILE_UPLOAD_ENTITY__";


    private ByteArrayOutputStream mOutputStream;

    private String key;
    private File file;
    private IOException mFileError;


    public FileUploadEntity() {
        mOutputStream = new ByteArrayOutputStream();
    }

    public FileUploadEntity(String key, File file) {
        this();
        this.key = key;
        this.file = file;
    }

    public void addFile(String key, File file) {
        this.key = key;
        this.file = file;
    }

    public Header getContentType() {
        return new Header("Content-Type", "multipart/form-data"
                + "; boundary=" + BOUNDARY);
    }

    public void writeTo(OutputStream out) throws IOException {
        writeFirstBoundary();
        addFileToStream(key, file);
        if (mFileError != null) {
            throw mFileError;
        }
        writeLastBoundary();
        out.write(mOutputStream.toByteArray());
    }


    private void writeFirstBoundary() throws IOException {
        VolleyLog.e("writeFirstBoundary");
        mOutputStream.write(("--" + BOUNDARY + "\r\n").getBytes());
        mOutputStream
                .write("Content-Disposition: form-data; name=\"name\"\r\n\r\n"
                        .getBytes());
        mOutputStream.write("Content-Transfer-Encoding: binary\n\n".getBytes());
        mOutputStream.flush();
    }

    private void writeLastBoundary() throws IOException {
        VolleyLog.e("writeLastBoundary");
        mOutputStream.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
    }

    /**
     * Returns the text after the last dot, e.g. "a.b.JPG" gives "JPG"; a name with no dot gives
     * null, and a name ending in a dot gives an empty string.
     */
    public static String ext(String fileName){
        int idx=fileName.lastIndexOf(".");
        if(idx==-1){
            return null;
        }
        return fileName.substring(idx+1);
    }

    /**
     * 把文件转换成流
     * @param name
     * @param file
     * */
    public void addFileToStream( String name, File file) {
        mFileError = null;
        FileInputStream fileInputStream = null;
        try {
            mOutputStream.write(("\r\n" + "--" + BOUNDARY + "\r\n").getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Content-Disposition: ");
            stringBuilder.append("form-data; ");
            stringBuilder.append("name=\"" + name + "\"; ");
            String filename= file.getName();
            // When a game id is set, the sent file name becomes the id, an underscore, the current
            // time in milliseconds and the original extension, e.g. id "g1" and "photo.png" give
            // "g1_<millis>.png".
            if(!TextUtils.isEmpty(ContextConstantUtils.getGameId())){
                filename=ContextConstantUtils.getGameId()+"_"+System.currentTimeMillis()+"."+ext(file.getName());
            }
            stringBuilder.append("filename=\"" + filename  + "\"\r\n");
            mOutputStream.write(stringBuilder.toString().getBytes());
            String s=ext(file.getName());
            String temp=s==null?null:hashMap.get(s.toLowerCase(Locale.ROOT));
            mOutputStream.write(("Content-Type: " + temp + "\r\n\r\n").getBytes());

            fileInputStream = new FileInputStream(file);
            byte[] bt = new byte[1024];
            int size;
            // Copies the file in 1024-byte chunks and writes only the count each read returns, so
            // a short last chunk adds no stray bytes.
            while ((size = fileInputStream.read(bt)) != -1) {
                mOutputStream.write(bt, 0, size);
            }
            mOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mFileError = e;
        } catch (IOException e) {
            e.printStackTrace();
            mFileError = e;
        }finally {
            closeSilently(fileInputStream);
        }
    }

    private void closeSilently(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
