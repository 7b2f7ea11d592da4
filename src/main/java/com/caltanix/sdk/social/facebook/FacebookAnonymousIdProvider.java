/*
 * Resolves the Facebook anonymous app device GUID by calling getAnonymousAppDeviceGUID on
 * AppEventsLogger through reflection, and keeps the outcome in a static volatile field for the
 * rest of the process. loadAnonymousId does the work with double-checked locking on sLock, so
 * concurrent first callers make only one reflective call. getAnonymousId returns the ID, or an
 * empty string on any failure. requestAnonymousId reports the same outcome through a callback that
 * tells a missing context apart from a reflection failure.
 */
package com.caltanix.sdk.social.facebook;

import android.content.Context;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.error.CGFacebookErrorCode;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.facebook.appevents.AppEventsLogger;

import java.lang.reflect.Method;

/**
 * Query of the Facebook anonymous app device GUID. No disk cache;
 * result is held in a volatile field for the lifetime of this process only.
 *
 * Module: social  Sub-Module: facebook
 */
public class FacebookAnonymousIdProvider implements Proguard {

    private static final String TAG = "FacebookAnonymousIdProvider";

    private static final Object sLock = new Object();

    /** In-memory only; null = not yet resolved this process. */
    private static volatile AnonIdResult sResult;

    /**
     * Immutable outcome of one lookup; message holds the GUID on SUCCESS and is empty in the other
     * two states.
     */
    private static final class AnonIdResult {
        enum Status { SUCCESS, REFLECT_FAILED, NO_CONTEXT }

        final Status status;
        final String message;

        AnonIdResult(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        /**
         * Shared constant: a missing context is never stored in sResult, so this value is handed
         * out on each such attempt.
         */
        static final AnonIdResult NO_CONTEXT_RESULT = new AnonIdResult(Status.NO_CONTEXT, "");
    }

    public interface AnonIdCallback {
        void onRequestAnonymousIdCompleted(String anonId);

        void onRequestAnonymousIdFailed(CGSDKError error);
    }

    /**
     * A failure and an empty GUID both come back as "", so callers cannot tell them apart;
     * requestAnonymousId does tell them apart.
     */
    public static String getAnonymousId() {
        AnonIdResult result = loadAnonymousId();
        switch (result.status) {
            case SUCCESS:
                return result.message;
            case NO_CONTEXT:
            case REFLECT_FAILED:
            default:
                return "";
        }
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private static String getViaReflection(Context context) throws Exception {
        // getDeclaredMethod finds the method only if AppEventsLogger itself declares it with a
        // single Context parameter, and invoking it with a null receiver needs a static method.
        // Any lookup or invoke exception goes up to loadAnonymousId.
        Method m = AppEventsLogger.class.getDeclaredMethod(
                "getAnonymousAppDeviceGUID", Context.class);
        // Reading the static Companion field triggers class initialization of AppEventsLogger
        // before the reflective call, if that has not already happened.
        AppEventsLogger.Companion.getClass();
        return (String) m.invoke(null, context);
    }

    private static AnonIdResult loadAnonymousId() {
        AnonIdResult cached = sResult;
        if (cached != null) {
            return cached;
        }

        // Checked before taking the lock. With no active context, NO_CONTEXT is returned without
        // touching sResult, so a later call tries again.
        Context context = ContextConstantUtils.getActiveContext();
        if (context == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .subModule(CGBaseLogBean.FACEBOOK_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("loadAnonymousId with context is null")
                    .build());
            return AnonIdResult.NO_CONTEXT_RESULT;
        }

        synchronized (sLock) {
            // Re-read under the lock so that a thread which waited does not repeat the reflection
            // another thread has just finished.
            cached = sResult;
            if (cached != null) {
                return cached;
            }
            String anonId = "";
            AnonIdResult.Status status;
            try {
                String guid = getViaReflection(context);
                // A null GUID still counts as SUCCESS, with an empty string as the ID.
                anonId = guid != null ? guid : "";
                status = AnonIdResult.Status.SUCCESS;
            } catch (Exception e) {
                // A reflection failure is cached just like a success, so later calls in this
                // process report REFLECT_FAILED without retrying.
                status = AnonIdResult.Status.REFLECT_FAILED;
                LogUtil.traceEvent(new CGEventReportLog.Builder(TAG, CGBaseLogBean.SOCIAL_MODULE, "fb_anonymous_id_reflection_fail")
                        .subModule(CGBaseLogBean.FACEBOOK_MODULE)
                        .methodName("loadAnonymousId")
                        .eventType(CGLog.EventType.record)
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .errorCode(CGFacebookErrorCode.REFLECT_GET_ANON_ID_FAILED.getCode())
                        .logs("Reflection getAnonymousAppDeviceGUID failed: " + e.getMessage())
                        .build());
            }
            cached = new AnonIdResult(status, anonId);
            // Written only after the result is fully built; the volatile write makes it visible to
            // the unlocked fast path at the top.
            sResult = cached;
            return cached;
        }
    }

    public static void requestAnonymousId(AnonIdCallback callback) {
        // A null callback is logged and ignored, and no lookup happens.
        if (callback == null) {
            LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.SOCIAL_MODULE)
                    .subModule(CGBaseLogBean.FACEBOOK_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("requestAnonymousId with callback is null")
                    .build());
            return;
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(TAG, CGBaseLogBean.SOCIAL_MODULE)
                .subModule(CGBaseLogBean.FACEBOOK_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("requestAnonymousId called")
                .build());

        AnonIdResult result = loadAnonymousId();
        // NO_CONTEXT and REFLECT_FAILED map to their own error codes. SUCCESS, even with an empty
        // ID, goes to onRequestAnonymousIdCompleted. The callback runs on the caller's thread
        // before this method returns.
        switch (result.status) {
            case NO_CONTEXT:
                callback.onRequestAnonymousIdFailed(
                        CGSDKError.createError(CGFacebookErrorCode.NO_ACTIVE_CONTEXT));
                break;
            case REFLECT_FAILED:
                callback.onRequestAnonymousIdFailed(
                        CGSDKError.createError(CGFacebookErrorCode.REFLECT_GET_ANON_ID_FAILED));
                break;
            case SUCCESS:
            default:
                callback.onRequestAnonymousIdCompleted(result.message);
                break;
        }
    }
}
