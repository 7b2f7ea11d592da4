/*
 * Static entry points that forward to the single presenter instance. They resolve an app's page
 * path, or start an asynchronous version check and download whose outcome arrives through the
 * callback.
 */
package com.caltanix.sdk.webresource;

import com.caltanix.sdk.CGError;

public class WebResourceFacade {

    // 对外接口1 : 获取当前资源路径
    public static String getWebResourcePath(String appName) {
        return CGWRPeresenter.getInstance().getWebResourcePath(appName);
    }

    // 对外接口2 : 更新页面资源路径，如果有最新，就会下载到本地
    public static void updateWebResource(String appName, WebResourceCallback callback) {
        CGWRPeresenter.getInstance().updateWebResource(appName, callback);
    }

    public interface WebResourceCallback {
        // error 为 null 表示无错误
        void onResult(String appName, CGError error);
    }
}
