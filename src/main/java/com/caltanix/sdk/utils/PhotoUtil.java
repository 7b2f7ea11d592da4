package com.caltanix.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.compressedpicture.CompressedPictureBean;
import com.caltanix.sdk.utils.photoview.ShowPictureBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Pictures for the game: picking one from the gallery (as it is, or cropped), taking one with the
 * camera (cropped), compressing one and previewing one. The gallery and camera answer through the
 * activity result (CGSdk.onActivityResult); the crop is done here, to the aspect and size set by
 * setCropParam. Every picture the SDK writes goes to the cache folder "cg_photo".
 */
public class PhotoUtil implements Proguard {
    private static final String LOG_TAG = "PhotoUtil";
    private static final String PHOTO_DIR = "cg_photo";

    public interface PhotoPathCallBack {
        void clipPhotoPathSuccess(String path);

        void clipPhotoPathFailed(CGError error);
    }

    public interface CompressListener {
        void compressListener(CGError error, String path, long size);
    }

    public interface ShowPictureCallBack {
        void showPictureCallBack(CGError error);
    }

    public interface OpenGalleryCallBack {
        void openGalleryCallBack(CGError error, String path);
    }

    private static class Single {
        private static final PhotoUtil instance = new PhotoUtil();
    }

    public static PhotoUtil getInstance() {
        return Single.instance;
    }

    private PhotoPathCallBack photoPathCallBack;
    private CompressListener compressListener;
    private ShowPictureCallBack showPictureCallBack;
    private OpenGalleryCallBack openGalleryCallBack;

    // the crop's aspect (width:height) and the cropped picture's size in pixels (0: as cropped)
    private int cropWidth = 1;
    private int cropHeight = 1;
    private int showWidth = 0;
    private int showHeight = 0;
    private File cameraFile;

    private PhotoUtil() {
    }

    public void setPhotoPathCallBack(PhotoPathCallBack callBack) {
        this.photoPathCallBack = callBack;
    }

    public void setCompressListener(CompressListener listener) {
        this.compressListener = listener;
    }

    public void setShowPictureCallBack(ShowPictureCallBack callBack) {
        this.showPictureCallBack = callBack;
    }

    public void setOpenGalleryCallBack(OpenGalleryCallBack callBack) {
        this.openGalleryCallBack = callBack;
    }

    /**
     * The crop keeps the aspect w:h; the cropped picture is scaled to showW x showH when both are
     * above 0. A w or h under 1 is refused and the last values stay.
     */
    public void setCropParam(int w, int h, int showW, int showH) {
        if (w < 1 || h < 1) {
            log(CGLog.LogLevel.e, "setCropParam", "refused crop aspect " + w + ":" + h);
            return;
        }
        cropWidth = w;
        cropHeight = h;
        showWidth = Math.max(showW, 0);
        showHeight = Math.max(showH, 0);
    }

    /** The gallery's picture, as it is, answered through openGalleryCallBack. */
    public void openGallery() {
        CGError error = startPicker(ContextConstantUtils.OPEN_GALLERY);
        if (error != null) {
            openGalleryResult(error, null);
        }
    }

    /** The gallery's picture, cropped, answered through the photo path callback. */
    public void launchPickCrop() {
        CGError error = startPicker(ContextConstantUtils.IMAGE_PICKER_CODE);
        if (error != null) {
            clipFailed(error);
        }
    }

    /** A camera picture, cropped, answered through the photo path callback. */
    public void launchCameraCrop() {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            clipFailed(CGError.CGActivityIsNull);
            return;
        }
        try {
            File file = new File(photoDir(activity), "camera_" + System.currentTimeMillis() + ".jpg");
            Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraFile = file;
            activity.startActivityForResult(intent, ContextConstantUtils.IMAGE_CAMERA_CODE);
        } catch (ActivityNotFoundException | IllegalArgumentException | IOException e) {
            clipFailed(withExtra(CGError.ErrorUnspecific, "no camera: " + e.getMessage()));
        }
    }

    /**
     * The gallery's and camera's answers; other request codes are not for this class.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == ContextConstantUtils.OPEN_GALLERY) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                openGalleryResult(withExtra(CGError.ErrorUnspecific, "no picture picked"), null);
                return;
            }
            try {
                File picked = copyToPhotoDir(activity, data.getData(), "gallery_");
                if (!isImage(picked)) {
                    openGalleryResult(withExtra(CGError.FileIsNotImage, String.valueOf(data.getData())), null);
                    return;
                }
                openGalleryResult(null, picked.getAbsolutePath());
            } catch (IOException e) {
                openGalleryResult(withExtra(CGError.CGErrorUploadImgNotExists, e.getMessage()), null);
            }
        } else if (requestCode == ContextConstantUtils.IMAGE_PICKER_CODE) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                clipFailed(withExtra(CGError.ErrorUnspecific, "no picture picked"));
                return;
            }
            try {
                crop(activity, copyToPhotoDir(activity, data.getData(), "pick_"));
            } catch (IOException e) {
                clipFailed(withExtra(CGError.CGErrorUploadImgNotExists, e.getMessage()));
            }
        } else if (requestCode == ContextConstantUtils.IMAGE_CAMERA_CODE) {
            File taken = cameraFile;
            cameraFile = null;
            if (resultCode != Activity.RESULT_OK || taken == null || !taken.isFile() || taken.length() == 0) {
                clipFailed(withExtra(CGError.ErrorUnspecific, "no picture taken"));
                return;
            }
            crop(activity, taken);
        }
    }

    /**
     * Compresses the picture off the main thread: scaled down to fit maxWidth x maxHeight, then
     * written as JPEG at falling quality until it fits maxSize KB (or the lowest quality is reached).
     */
    public void compressedPicture(final CompressedPictureBean bean) {
        if (bean == null || TextUtils.isEmpty(bean.getPath())) {
            compressResult(CGError.CGParamsMissing, null, 0);
            return;
        }
        final File source = new File(bean.getPath());
        if (!source.isFile()) {
            compressResult(withExtra(CGError.CGErrorUploadImgNotExists, source.getPath()), null, 0);
            return;
        }
        final Context context = ContextConstantUtils.getActiveContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(source);
                if (bitmap == null) {
                    compressResult(withExtra(CGError.FileIsNotImage, source.getPath()), null, 0);
                    return;
                }
                bitmap = fit(bitmap, bean.getMaxWidth(), bean.getMaxHeight());
                long limit = bean.getMaxSize() > 0 ? bean.getMaxSize() * 1024L : Long.MAX_VALUE;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int quality = 90;
                while (true) {
                    out.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (out.size() <= limit || quality <= 10) {
                        break;
                    }
                    quality -= 10;
                }
                try {
                    File result = new File(photoDir(context), "compressed_" + System.currentTimeMillis() + ".jpg");
                    write(result, out.toByteArray());
                    log(CGLog.LogLevel.d, "compressedPicture", "quality " + quality + ", " + out.size() + " bytes");
                    compressResult(null, result.getAbsolutePath(), result.length());
                } catch (IOException e) {
                    compressResult(withExtra(CGError.CGErrorUpdateFileFailed, e.getMessage()), null, 0);
                }
            }
        }, "cg-compress-picture").start();
    }

    /**
     * Shows the picture full screen in a dialog; a tap closes it. The callback answers once the
     * picture shows, or with the error that kept it from showing.
     */
    public void showPicture(final Activity activity, ShowPictureBean bean) {
        if (activity == null) {
            showResult(CGError.CGActivityIsNull);
            return;
        }
        if (bean == null || TextUtils.isEmpty(bean.getPath())) {
            showResult(CGError.CGParamsMissing);
            return;
        }
        File file = new File(bean.getPath());
        if (!file.isFile()) {
            showResult(withExtra(CGError.CGErrorUploadImgNotExists, file.getPath()));
            return;
        }
        final Bitmap bitmap = decode(file);
        if (bitmap == null) {
            showResult(withExtra(CGError.FileIsNotImage, file.getPath()));
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(ResourceUtils.getLayoutId(activity, "cg_show_picture"));
                ImageView image = dialog.findViewById(ResourceUtils.getId(activity, "cg_show_picture_image"));
                image.setImageBitmap(bitmap);
                image.setOnClickListener(v -> dialog.dismiss());
                dialog.show();
                showResult(null);
            }
        });
    }

    private CGError startPicker(int requestCode) {
        Activity activity = ContextConstantUtils.getCurrentActivity();
        if (activity == null) {
            return CGError.CGActivityIsNull;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        try {
            activity.startActivityForResult(intent, requestCode);
            return null;
        } catch (ActivityNotFoundException e) {
            return withExtra(CGError.ErrorUnspecific, "no gallery: " + e.getMessage());
        }
    }

    /** Center-crops to the set aspect, scales to the set size, and answers with the new file. */
    private void crop(Context context, File source) {
        Bitmap bitmap = decode(source);
        if (bitmap == null) {
            clipFailed(withExtra(CGError.FileIsNotImage, source.getPath()));
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropW = width;
        int cropH = (int) ((long) width * cropHeight / cropWidth);
        if (cropH > height) {
            cropH = height;
            cropW = (int) ((long) height * cropWidth / cropHeight);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropW) / 2, (height - cropH) / 2, Math.max(cropW, 1), Math.max(cropH, 1));
        if (showWidth > 0 && showHeight > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, showWidth, showHeight, true);
        }
        try {
            File result = new File(photoDir(context), "crop_" + System.currentTimeMillis() + ".jpg");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            write(result, out.toByteArray());
            log(CGLog.LogLevel.d, "crop", cropped.getWidth() + "x" + cropped.getHeight() + " -> " + result);
            if (photoPathCallBack != null) {
                photoPathCallBack.clipPhotoPathSuccess(result.getAbsolutePath());
            }
        } catch (IOException e) {
            clipFailed(withExtra(CGError.CGErrorUpdateFileFailed, e.getMessage()));
        }
    }

    /** The picture's bitmap, or null when the file is not a picture. */
    private static Bitmap decode(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static boolean isImage(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = 1f;
        if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        }
        if (maxHeight > 0 && bitmap.getHeight() > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        }
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private static File photoDir(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), PHOTO_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        return dir;
    }

    /** A picked picture is copied into the SDK's folder: a content Uri has no path to keep. */
    private static File copyToPhotoDir(Context context, Uri uri, String prefix) throws IOException {
        File copy = new File(photoDir(context), prefix + System.currentTimeMillis());
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot read " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static CGError withExtra(CGError error, String extra) {
        error.setExtra(extra);
        return error;
    }

    private void clipFailed(CGError error) {
        log(CGLog.LogLevel.e, "clipPhotoPathFailed", String.valueOf(error));
        if (photoPathCallBack != null) {
            photoPathCallBack.clipPhotoPathFailed(error);
        }
    }

    private void openGalleryResult(CGError error, String path) {
        if (openGalleryCallBack != null) {
            openGalleryCallBack.openGalleryCallBack(error, path);
        }
    }

    private void compressResult(CGError error, String path, long size) {
        if (compressListener != null) {
            compressListener.compressListener(error, path, size);
        }
    }

    private void showResult(CGError error) {
        if (showPictureCallBack != null) {
            showPictureCallBack.showPictureCallBack(error);
        }
    }

    private static void log(CGLog.LogLevel level, String method, String message) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.TOOLS_MODULE)
                .logLevel(level)
                .methodName(method)
                .logs(message)
                .build());
    }
}
