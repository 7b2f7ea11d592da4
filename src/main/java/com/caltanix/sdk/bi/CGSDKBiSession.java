/*
 * Keeps one process-wide BI session in shared static fields: its id, its start time and its last
 * measured end time, both times from SystemClock.elapsedRealtime. createSessionId sets an id only
 * when none is held, building it from the game id plus either the Android id (offline with no
 * user) or the user id, unless the caller supplies one. clearSessionId empties the id so a new one
 * can be created, and getSessionLength stamps the end time and returns end minus start.
 */
package com.caltanix.sdk.bi;

import strings.lookup.StringTable;

import android.os.SystemClock;
import android.text.TextUtils;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Locale;

public class CGSDKBiSession implements Proguard {
    private static final String LOG_TAG = "CGSDKBiSession";
    /**
     * 会话ID
     */
    private static String sessionId = null;
    /**
     * 会话开始时间
     */
    private static long sessionStartTs = 0;
    /**
     * 会话结束时间
     */
    private static long sessionEndTs = 0;

    /**
     * 创建会话id
     */
    public static void createSessionId(String mSessionId) {
        // An existing id is kept and an error is logged, so clearSessionId must run before a new
        // id can be created.
        if (!TextUtils.isEmpty(CGSDKBiSession.sessionId)) {
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                    .logLevel(CGLog.LogLevel.e)
                    .logs("sessionId:has exist")
                    .build());
            return;
        }

        // The format for the device or user id part comes from the string table, and spaces in its
        // result are turned into zeros the same way as for the game id.
        String idFormat = StringTable.get(581);
        if (ContextConstantUtils.isOffLineMode() && TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            // 离线模式且未登录
            String gameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId).replace(' ', '0');
            String id = String.format(Locale.getDefault(), idFormat, DeviceUtils.getAndroidId(ContextConstantUtils.getActiveContext())).replace(' ', '0');
            sessionStartTs = SystemClock.elapsedRealtime();
            // A non-empty mSessionId is used as given, but the start time is still reset.
            // Otherwise the id is "a", the padded game id, the padded id and the start time; with
            // game id 42 and start 123456 it begins a000042 and ends 123456.
            CGSDKBiSession.sessionId = TextUtils.isEmpty(mSessionId) ? String.format(Locale.getDefault(), "a%s%s%d", gameId, id, sessionStartTs) : mSessionId;
        } else if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
            // 帐号为空，忽略
        } else {
            // 帐号不为空
            LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                    .logLevel(CGLog.LogLevel.d)
                    .logs("Session id created")
                    .build());

            String gameId = String.format(Locale.getDefault(), "%6s", ContextConstantUtils.gameId).replace(' ', '0');
            // Same layout as the offline branch, but the user id replaces the Android id in the
            // middle part.
            String uid = String.format(Locale.getDefault(), idFormat, ContextConstantUtils.getUserId()).replace(' ', '0');
            sessionStartTs = SystemClock.elapsedRealtime();
            CGSDKBiSession.sessionId = TextUtils.isEmpty(mSessionId) ? String.format(Locale.getDefault(), "a%s%s%d", gameId, uid, sessionStartTs) : mSessionId;
        }
    }

    /**
     * 设置会话id
     *
     * @param sessionId 会话id
     */
    private static void setSessionId(String sessionId) {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                .logLevel(CGLog.LogLevel.d)
                .logs("setSessionId:" + sessionId)
                .build());

        // Applied only when no id is held, and only then is the start time restarted. The
        // requested id is logged above even when it is ignored.
        if (TextUtils.isEmpty(CGSDKBiSession.sessionId)) {
            CGSDKBiSession.sessionId = sessionId;
            sessionStartTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 获取会话id
     *
     * @return 会话id
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * 清除会话id
     */
    public static void clearSessionId() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                .logLevel( CGLog.LogLevel.d)
                .logs("Session id cleared")
                .build());
        // Only the id is reset; the start and end times keep their values until the next id is
        // created or the length is measured.
        sessionId = null;
    }


    /**
     * 获取会话开始时间
     *
     * @return 开始时间 ms
     */
    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    /**
     * 获取会话结束时间
     *
     * @return 结束时间 ms
     */
    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * 计算会话步长并记录结束时间
     *
     * @return 会话步长 ms
     */
    public static long getSessionLength() {
        // Each call overwrites the end time, so repeated calls on the same session return growing
        // lengths from the same start.
        sessionEndTs = SystemClock.elapsedRealtime();
        // A start of 0 means no id was ever created through a branch that sets the start time.
        // This is logged, but the method still returns end minus 0, the whole time since boot.
        if (sessionStartTs == 0) {
            LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "[Error] sessionStartTs is null");
        }

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.BI_MODULE)
                .logType(CGBi.isTraceBiToRum ? CGLog.LogType.rum : null)
                .methodName("getSessionLength")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("SessionLength sessionStartTs:%s,sessionEndTs:%s", sessionStartTs, sessionEndTs))
                .build());

        return sessionEndTs - sessionStartTs;
    }

}
