package com.caltanix.sdk.zxing;

/**
 * The text a scanned QR code holds.
 */
public class ScanResult {
    private final String text;

    public ScanResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
