/*
 * Exposes the dynamic-link features as a singleton that forwards each call to one
 * DynamicLinkPresenter, reached only through the DynamicLinkPresenterApi interface returned by
 * AopInvocationHandler.newInstance. CGFirebase obtains it through getInstance and passes its
 * config section to initialize, which logs the version and hands the section on to the presenter.
 * Results reach callers only through the Delegate set with setDelegate, never as return values.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.content.Intent;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.dynamicproxy.aop.AopInvocationHandler;
import com.caltanix.sdk.firebase.BaseFirebaseHelper;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONObject;

public class CGDynamiclinkHelper extends BaseFirebaseHelper {
    protected static final String LOG_TAG = CGDynamiclinkHelper.class.getSimpleName();

    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);

    /**
     * Implemented by the caller; the build callbacks answer buildShortDynamicLink, the share
     * callbacks answer shareToMessenger and the later activity result, and the payload callbacks
     * answer requestPayload, setDelegate and incoming payloads.
     */
    public interface Delegate {
        void onBuildShortLinkSuccess(String shortLink);              //get shortLink success
        void onBuildShortLinkFail(CGError error);                   //get shortLink fail

        void onRequestPayloadSuccess(String payload);             //get payload success
        void onRequestPayloadFail(CGError shlkError);               //get payload fail

        void onShareToMessengerFail(CGError shlkError);             //share messenger fail
        void onShareToMessengerUnknow();                            //share messenger return unknow
    }

    private final static CGDynamiclinkHelper instance = new CGDynamiclinkHelper();
    private DynamicLinkPresenterApi mPeresenter = AopInvocationHandler.newInstance(new DynamicLinkPresenter());

    private CGDynamiclinkHelper() {}

    public static CGDynamiclinkHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        LogUtil.terminal(
            new CGNormalReportLog.Builder(LOG_TAG, "firebase")
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION))
                .build());

        mPeresenter.initialize(config);
    }

    /**
     * 获取payload回调
     */
    public void setDelegate(CGDynamiclinkHelper.Delegate delegate) {
        // Besides storing the delegate, the presenter registers itself for Firebase payloads and
        // replays any cached non-empty payload right away.
        mPeresenter.setDelegate(delegate);
    }

    /**
     * 发送到 facebook messenger
     *
     * @param payload
     */
    public void shareToMessenger(String payload) {
        mPeresenter.shareToMessenger(payload);
    }

    /**
     * 生成短链
     *
     * @param payload
     */
    public void buildShortDynamicLink(String payload) {
        mPeresenter.buildShortDynamicLink(payload);
    }

    @Override
    public void onResume() {
    }

    public void requestPayload() {
        // Always an active request, so before initialize the delegate still gets
        // onRequestPayloadSuccess with an empty string.
        mPeresenter.requestPayload(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The presenter reacts only to the Messenger share request code.
        mPeresenter.onActivityResult(requestCode, resultCode, data);
    }
}
