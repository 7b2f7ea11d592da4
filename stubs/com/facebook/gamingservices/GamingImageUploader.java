package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.File;
import java.io.FileNotFoundException;


/**
 * Stand-in for the Facebook SDK's GamingImageUploader: the picture goes to the signed-in user's
 * media library (see GamingVideoUploader); the answer carries the new media id.
 */
public class GamingImageUploader {

    public GamingImageUploader(Context context) {
    }

    public void uploadToMediaLibrary(String caption, Uri imageUri, boolean shouldLaunchMediaDialog, GraphRequest.Callback callback) throws FileNotFoundException {
        File file = new File(imageUri.getPath());
        if (!file.isFile()) {
            throw new FileNotFoundException(imageUri.toString());
        }
        GraphResponse response = GamingVideoUploader.upload(file, caption, "id");
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
