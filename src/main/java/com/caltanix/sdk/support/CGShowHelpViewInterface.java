package com.caltanix.sdk.support;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.utils.SystemUtil;
import com.google.gson.JsonObject;

import org.json.JSONObject;

/**
 * Contract a help-desk backend implements. Callers initialize it, forward login, language, network
 * and activity events to it, and receive results through the delegate passed to setDelegate.
 */
public interface CGShowHelpViewInterface {

    /**
     * The page that showHelpView opens. The Helpshift proxy sends FAQ to its FAQ screen and
     * Conversation to its chat.
     */
    enum CGTalviZaViewType {
        //页面类型：FAQ、CS
        FAQ,
        Conversation;
    }

    //1.初始化 | 用户登录 | 语言切换
    void initialize(JSONObject config);
    void onUserLogin(String customId);
    void onUserLogout();
    void onGameLanguageChange(SystemUtil.CGLanguage language);

    //2.打开SupportView、显示指定页面
    void showHelpView(CGShowHelpViewInterface.CGTalviZaViewType type);

    //3.自定义入参
    void setCustomTags(JsonObject tags);

    //4.回调
    void setDelegate(CGShowHelpViewInterface.HelpViewDelegate delegate);

    //5.主动刷新未读数
    void requestUnreadMessageCount();

    //6.相关接口
    void netWorkConnection(boolean isAvailable);
    void destroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);

    //回调C管理端信息服务回应
    interface HelpViewDelegate {
        /**
         * HelpViewDelegate 回调 - 后台回应消息.
         * @param helpShiftUnreadCount Unread count.
         * @param error non-null if error occurs.
         */
        void onReceiveCSMessage(int helpShiftUnreadCount, CGError error);

        /**
         * HelpViewDelegate 回调 - helpView界面资源加载完毕并展示
         * @param error non-null if error occurs.
         */
        void onShowHelpViewCallback(CGError error);

        /**
         * HelpViewDelegate 回调 - helpView界面关闭
         * @param error non-null if error occurs.
         */
        void onCloseCSView(CGError error);
    }
}
