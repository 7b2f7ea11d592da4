package com.caltanix.sdk.zxing.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.TextView;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.zxing.ScanResult;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The QR code scanner dialog: each camera frame is decoded with zxing; the first QR code found
 * closes the dialog and goes to the callback. Closing it without a result reports cancel().
 * The camera is a device: here a frame is a picture file handed to {@link #onCameraFrame(String)}.
 */
public class QRCodeScanner extends Dialog {
    private static final String TAG = "QRCodeScanner";

    public interface ScanCallback {
        void onScanResult(ScanResult scanResult, Bitmap compressedBitmap, float scaleFactor);

        void cancel();
    }

    private ScanCallback scanCallback;

    public QRCodeScanner(Activity activity) {
        super(activity);
        TextView hint = new TextView(activity);
        hint.setText("Scan the QR code");
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(48, 48, 48, 48);
        setContentView(hint);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (scanCallback != null) {
                    scanCallback.cancel();
                }
            }
        });
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    /**
     * A frame the camera took (a picture file). Returns whether it held a QR code; a frame without
     * one leaves the scanner open for the next frame.
     */
    public boolean onCameraFrame(String pictureFile) {
        if (!isShowing()) {
            return false;
        }
        Bitmap frame = BitmapFactory.decodeFile(pictureFile);
        if (frame == null) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "unreadable frame " + pictureFile);
            return false;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "no QR code in " + pictureFile);
            return false;
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, TAG, "undecodable QR code in " + pictureFile + ": " + e);
            return false;
        }
        dismiss();
        if (scanCallback != null) {
            scanCallback.onScanResult(new ScanResult(result.getText()), frame, 1f);
        }
        return true;
    }
}
