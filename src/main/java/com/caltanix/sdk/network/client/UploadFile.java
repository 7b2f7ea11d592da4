package com.caltanix.sdk.network.client;

/**
 * A file to upload via multipart/form-data.
 */
public final class UploadFile {
    /**
     * Plain mutable fields with no checks; the fields start as null.
     */
    public byte[] data;
    public String formName;
    public String fileName;
    public String contentType;
}
