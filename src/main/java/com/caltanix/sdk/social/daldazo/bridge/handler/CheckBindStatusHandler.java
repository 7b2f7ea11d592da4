/*
 * Answers a delete or unbind request from the web by first asking the presenter whether a DALDAZO
 * is bound, then firing the matching presenter event and replying success. The reply is sent from
 * the presenter callback, not from handle itself, so handle returns before the web hears back.
 */
package com.caltanix.sdk.social.daldazo.bridge.handler;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.error.CGSDKError;
import com.caltanix.sdk.error.DALDAZOErrorCode;
import com.caltanix.sdk.social.daldazo.CGDaldazoPresenter;
import com.caltanix.sdk.social.daldazo.DALDAZOConstants;
import com.google.gson.JsonObject;

import jsbridge.BridgeResponder;
import webbridge.CallbackUtil;

/**
 * 检查绑定状态
 */
public class CheckBindStatusHandler implements BridgeHandler {
    /**
     * Fixed at construction; chooses between onDeleted and onUnbound. Any other action string
     * fires neither event but still replies success when bound.
     */
    private final String action;

    public CheckBindStatusHandler(String action) {
        this.action = action;
    }

    @Override
    public void handle(JsonObject arg, final BridgeResponder responder) {
        CGDaldazoPresenter.getInstance().checkBindStatus(new CGResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isBind) {
                // Only a confirmed bind fires the delete or unbind event. Otherwise the web gets
                // DALDAZO_UNBIND_FAILED.
                if (isBind) {
                    if (DALDAZOConstants.ACTION_DELETE_DALDAZO.equals(action)){
                        // onDeleted is called before the web receives its success reply; onUnbound
                        // below follows the same order.
                        CGDaldazoPresenter.getInstance().onDeleted();
                    }else if (DALDAZOConstants.ACTION_UNBIND_DALDAZO.equals(action)){
                        CGDaldazoPresenter.getInstance().onUnbound();
                    }
                    CallbackUtil.callbackSuccess(responder, null);
                } else {
                    CGSDKError errResult = CGSDKError.createError(DALDAZOErrorCode.DALDAZO_UNBIND_FAILED);
                    CallbackUtil.callbackError(responder, errResult);
                }
            }

            @Override
            public void onFailed(CGError error) {
                // Presenter failures are forwarded to the web unchanged.
                CallbackUtil.callbackCgError(responder, error);
            }
        });
    }
}
