package com.caltanix.sdk.zxing.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.caltanix.sdk.zxing.ScanResult;

/**
 * The QR code scanner dialog. Closing it without a result reports cancel(); the camera preview and
 * decoding come with the web shop issue.
 */
public class QRCodeScanner extends Dialog {

    public interface ScanCallback {
        void onScanResult(ScanResult scanResult, Bitmap compressedBitmap, float scaleFactor);

        void cancel();
    }

    private ScanCallback scanCallback;

    public QRCodeScanner(Activity activity) {
        super(activity);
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
}
