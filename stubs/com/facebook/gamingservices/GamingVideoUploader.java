package com.facebook.gamingservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GamingVideoUploader: the video goes to the signed-in user's
 * media library in two halves (progress after each); the answer carries success and the new
 * media id. Without a signed-in user the answer is Graph's error 190. Uploads are printed as
 * "[facebook] media ID NAME".
 */
public class GamingVideoUploader {

    private static final AtomicLong media = new AtomicLong();

    public GamingVideoUploader(Context context) {
    }

    public void uploadToMediaLibrary(String caption, Uri videoUri, GraphRequest.OnProgressCallback callback) throws FileNotFoundException {
        File file = new File(videoUri.getPath());
        if (!file.isFile()) {
            throw new FileNotFoundException(videoUri.toString());
        }
        GraphResponse response = upload(file, caption, "video_id");
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            callback.onProgress(file.length() / 2, file.length());
            callback.onProgress(file.length(), file.length());
            callback.onCompleted(response);
        });
    }

    static GraphResponse upload(File file, String caption, String idKey) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            return new GraphResponse(null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        try {
            String id = String.valueOf(7000000 + media.incrementAndGet());
            System.out.println("[facebook] media " + id + " " + file.getName() + " \"" + caption + "\"");
            return new GraphResponse(new JSONObject().put("success", true).put(idKey, id), null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(1, e.toString()));
        }
    }
}
