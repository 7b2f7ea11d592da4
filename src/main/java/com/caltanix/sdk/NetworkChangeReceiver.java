/*
 * Broadcast receiver that, for every intent delivered to it, logs the intent's action at debug
 * level under the core module and then passes the context to CGSdk.onNetworkChanged. It does not
 * check the action, so any broadcast routed here triggers the network callback.
 */
package com.caltanix.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE.dd";
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged with an empty action and still reaches the callback.
        LogUtil.terminal(new CGNormalReportLog.Builder("NetWorkCallBackImp", CGBaseLogBean.CORE_MODULE).logLevel(CGLog.LogLevel.d).logs("NetWorkCallBackImp action:" + (intent == null ? "" : intent.getAction())).build());
        CGSdk.onNetworkChanged(context);
    }
}
