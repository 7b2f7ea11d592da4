/*
 * Declares the calls CGDynamiclinkHelper makes on its presenter, which DynamicLinkPresenter
 * implements and AopInvocationHandler.newInstance wraps. Each method carries a CGApiAnnotation
 * with the same log tag and module name. needRumReport is true on every method except
 * requestPayload and onActivityResult.
 */
package com.caltanix.sdk.firebase.dynamiclink;

import android.content.Intent;

import com.caltanix.sdk.dynamicproxy.aop.CGApiAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

public interface DynamicLinkPresenterApi {
    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = true)
    void setDelegate(CGDynamiclinkHelper.Delegate delegate);

    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = true)
    void shareToMessenger(String payload);

    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = true)
    void buildShortDynamicLink(String payload);

    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = false)
    void requestPayload(boolean isActive);

    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = true)
    boolean initialize(JSONObject config) throws JSONException;

    @CGApiAnnotation(logTag = "CGDynamiclinkHelper", moduleName = "firebase", needRumReport = false)
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
