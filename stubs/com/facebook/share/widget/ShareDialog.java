package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Facebook SDK's ShareDialog (Facebook's share screen, action
 * com.facebook.SHARE, request code 64207; see FacebookDialogBase). It can show while a Facebook
 * user is signed in (a valid token); the user completing it posts the content to that user's
 * feed, printed as "[facebook] post ID CONTENT", and the result carries the post's id.
 */
public class ShareDialog extends FacebookDialogBase<ShareContent, Sharer.Result> {

    private static final AtomicLong posts = new AtomicLong();

    public ShareDialog(Activity activity) {
        super(activity, CallbackManagerImpl.SHARE, "com.facebook.SHARE");
    }

    /**
     * Ignores contentType and needs only a current unexpired token, whereas the SDK's canShow
     * decides by content type and by the dialogs the device can open.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    @Override
    protected String invalid(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            Uri url = ((ShareLinkContent) content).getContentUrl();
            return url != null && ("http".equals(url.getScheme()) || "https".equals(url.getScheme())) ? null : "Content Url must be an http:// or https:// url";
        }
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    return "Cannot share a null Bitmap";
                }
            }
            return ((SharePhotoContent) content).getPhotos().isEmpty() ? "Must specify at least one Photo" : null;
        }
        if (content instanceof ShareVideoContent) {
            ShareVideoContent video = (ShareVideoContent) content;
            return video.getVideo() != null && video.getVideo().getLocalUrl() != null && new File(video.getVideo().getLocalUrl().getPath()).exists() ? null : "ShareVideo does not have a valid LocalUrl";
        }
        return "unknown content";
    }

    @Override
    protected Sharer.Result complete(ShareContent content, Intent data) {
        if (!canShow(content.getClass())) {
            throw new FacebookException("no Facebook user signed in");
        }
        // Made-up id: user id, an underscore, then 1000 plus a process-wide count, so user 42's
        // first post gives 42_1001.
        String postId = AccessToken.getCurrentAccessToken().getUserId() + "_" + (1000 + posts.incrementAndGet());
        System.out.println("[facebook] post " + postId + " " + content);
        return new Sharer.Result(postId);
    }
}
