package com.caltanix.sdk.unity3d;

import android.os.Handler;
import android.os.Looper;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.LogUtil;

import java.util.Locale;

/**
 * Shared pieces of the Unity wrappers: the JSON keys the game reads, the one exit point for an
 * answer, and posting to the main thread.
 */
public class CGWrapperUtils implements Proguard {

    private static final String LOG_TAG = CGWrapperUtils.class.getSimpleName();

    public static final String CALLBACK_FUNCTION_NAME = "callback_function_name";
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String SESSION = "session";
    public static final String FPID = "fpid";
    public static final String EMAIL = "email";
    public static final String ISBIND = "isbind";
    public static final String SOCIAL_DETAIL = "social_detail";
    public static final String PRODUCT_ID = "product_id";
    public static final String THROUGH_CARGO = "through_cargo";
    public static final String PROVIDER_ORDER_ID = "provider_order_id";
    public static final String ADVERTISING_PLATFORM = "advertising_platform";
    public static final String ADVERTISING_FUNCTION = "advertising_function";
    public static final String AD_UNIT_ID = "ad_unit_id";
    public static final String AMOUNT = "amount";
    public static final String NAME = "name";
    public static final String SHORT_LINK = "short_link";
    public static final String PAYLOAD = "payload";

    /**
     * The message is logged first. With a null callback it is then dropped.
     */
    public static void UnitSendMessage(CGSDKUnityCallBack unityCallBack, String message) {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, String.format(Locale.getDefault(),
                "unity UnitSendMessage:%s ,currentThread:%s", message, Thread.currentThread().getName()));
        if (unityCallBack != null) {
            unityCallBack.onCommonResult(message);
        }
    }

    /**
     * Always posts to the main looper, even from the main thread, so the runnable never runs inline.
     */
    public static void runInMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
