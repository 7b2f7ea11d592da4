/*
 * Validates a share request and hands image files to the platform share helper, reporting the
 * outcome through an optional delegate. A null error means the request was passed on, and a
 * CGError value means it was rejected before any share call. Each rejecting path returns as soon
 * as it has reported. The delegate may be null, and then results are simply dropped.
 */
package com.caltanix.sdk.utils.systemshare;

import android.content.Context;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.SystemUtil;

import java.io.File;

public class CGSystemShareUtil {
    public interface CGSystemShareDelegate {
        void onShareResult(CGError error);
    }

    private static final String TAG = "CGSystemShareUtil";

    /**
     * judge whether file is image or not
     * @param file file should be judged
     * @return true is image file
     */
    public static boolean isImageFile(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        // Lowercasing makes the check case-insensitive, so "PHOTO.JPG" passes; only the extension
        // is checked, not the file's bytes.
        String lowercaseName = file.getName().toLowerCase();
        return lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg")
                || lowercaseName.endsWith(".png") || lowercaseName.endsWith(".gif")
                || lowercaseName.endsWith(".bmp") || lowercaseName.endsWith(".webp");
    }

    /**
     * use System share to share
     * @param context context to be used
     * @param shareBean Bean which contains data
     */
    public static void systemShare(Context context, CGSystemShareBean shareBean, CGSystemShareDelegate delegate) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, " call share");
        // A missing bean, an empty content path or a null type are all reported as
        // CGParamsMissing, and nothing is shared.
        if (shareBean == null || TextUtils.isEmpty(shareBean.content) || shareBean.shareType == null) {
            if (delegate != null) {
                delegate.onShareResult(CGError.CGParamsMissing);
            }
            return;
        }

        if (CGSystemShareBean.CGSystemShareType.Image.equals(shareBean.shareType)) {
            // For image shares, content is read as a file-system path.
            File shareImageFile = new File(shareBean.content);
            if (!isImageFile(shareImageFile)) {
                if (delegate != null) {
                    delegate.onShareResult(CGError.FileIsNotImage);
                }
                return;
            }
            // The enum's MIME pattern goes along with the file so the share targets are filtered
            // by type.
            SystemUtil.systemShare(context, shareImageFile, shareBean.shareType.type);
            // Success is reported as soon as the share call returns without throwing, not after
            // the user picks a target.
            if (delegate != null) {
                delegate.onShareResult(null);
            }
        }
    }
}
