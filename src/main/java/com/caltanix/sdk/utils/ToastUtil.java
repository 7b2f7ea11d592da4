/*
 * One shared instance reads the active context on the calling thread, then posts the toast through
 * a main-looper handler, so the toast appears later on the main thread.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.caltanix.sdk.ContextConstantUtils;

/**
 * Short toasts over the game, shown on the main thread whatever thread asks.
 */
public class ToastUtil {

    private static final ToastUtil INSTANCE = new ToastUtil();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ToastUtil() {
    }

    public static ToastUtil getInstance() {
        return INSTANCE;
    }

    public void toastMessage(final String message) {
        final Context context = ContextConstantUtils.getActiveContext();
        // With no active context the message is dropped, not kept for later.
        if (context == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
