/*
 * Adapts the help-view interface to the CGHelpshiftHelper singleton. It opens FAQ or conversation
 * screens, copies custom tags into a map, and turns the helper's unread-count callbacks into
 * delegate calls. Only showHelpView, setCustomTags, setDelegate and requestUnreadMessageCount do
 * any work; the other methods are empty. The delegate set through setDelegate is kept in a field
 * so showHelpView can report back.
 */
package com.caltanix.sdk.support.helpshift;

import android.content.Intent;

import com.caltanix.sdk.support.CGShowHelpViewInterface;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONObject;

public class CGHelpshiftProxy implements CGShowHelpViewInterface {

    public static final String LOG_TAG = "CGHelpshiftProxy";

    //单例
    private static class InstanceHolder {
        /**
         * The holder class builds the instance on the first getInstance call. The public
         * constructor still allows other instances, each with its own delegate field.
         */
        public static final CGHelpshiftProxy INSTANCE = new CGHelpshiftProxy();

        public static CGHelpshiftProxy getInstance() {
            return INSTANCE;
        }
    }

    public static CGHelpshiftProxy getInstance() {
        return InstanceHolder.getInstance();
    }

    public CGHelpshiftProxy() {
    }

    //C层面的回调
    public CGShowHelpViewInterface.HelpViewDelegate delegate;

    @Override
    public void initialize(JSONObject config) {
    }

    @Override
    public void onUserLogin(String customId) {
    }

    @Override
    public void onUserLogout() {}

    @Override
    public void showHelpView(CGTalviZaViewType type) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d).logs("[CGHelpshiftProxy] showHelpView" + type)
                .build());

        // A null type matches neither branch, so nothing opens, yet the callback below still
        // fires.
        if (CGTalviZaViewType.FAQ.equals(type)) {
            CGHelpshiftHelper.getInstance().showFAQs();
        } else if (CGTalviZaViewType.Conversation.equals(type)) {
            CGHelpshiftHelper.getInstance().showConversation();
        }

        // Reports success with a null error as soon as the helper call returns.
        if (delegate != null) {
            delegate.onShowHelpViewCallback(null);
        }
    }

    @Override
    public void setCustomTags(JsonObject status) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d).logs("[CGHelpshiftProxy] setCustomTags" + status)
                .build());

        // A null object is ignored, and an empty one never reaches the helper.
        if (status == null) {
            return;
        }

        // Values are copied as Gson elements and are not converted to Java types.
        HashMap<String, Object> customTags = new HashMap<String, Object>();
        for (String key : status.keySet()) {
            customTags.put(key, status.get(key));
        }
        if (!customTags.isEmpty()) {
            CGHelpshiftHelper.getInstance().setCustomTags(customTags);
        }
    }

    @Override
    public void setDelegate(final CGShowHelpViewInterface.HelpViewDelegate delegate) {

        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d).logs("[CGHelpshiftProxy] setDelegate")
                .build());

        this.delegate = delegate;
        // The wrapper uses the parameter, not the field. Passing null clears the field and
        // registers a wrapper that forwards nothing. Server and cached counts both arrive as
        // onReceiveCSMessage, so the delegate cannot tell them apart.
        CGHelpshiftHelper.getInstance().setDelegate(new CGHelpshiftHelper.UnreadCountDelegate() {

            @Override
            public void unreadServerCount(int unreadCount) {
                if (delegate != null) {
                    delegate.onReceiveCSMessage(unreadCount, null);
                }
            }

            @Override
            public void unreadCacheCount(int unreadCount) {
                if (delegate != null) {
                    delegate.onReceiveCSMessage(unreadCount, null);
                }
            }
        });
    }

    @Override
    public void requestUnreadMessageCount() {
        LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, "helpshift")
                .logLevel(CGLog.LogLevel.d).logs("[CGHelpshiftProxy] requestUnreadMessageCount")
                .build());

        CGHelpshiftHelper.getInstance().RequestUnreadMessageCount(true);
    }

    @Override
    public void destroy() {}

    @Override
    public void netWorkConnection(boolean isAvailable) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onGameLanguageChange(SystemUtil.CGLanguage language) {}
}
