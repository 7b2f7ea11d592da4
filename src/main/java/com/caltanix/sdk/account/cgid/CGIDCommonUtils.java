/*
 * Turns a JSON object into a CGIDInfoBean. It logs the raw JSON first, then copies six known keys
 * into a new bean, each only when the key is present, so absent keys leave the bean's default
 * field values. A read that fails gives null instead of a bean.
 */
package com.caltanix.sdk.account.cgid;

import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CGIDCommonUtils {
    public static CGIDInfoBean parseCgidInfo(JSONObject dataJson) {
        // 解析JSON
        LogUtil.terminal(new CGNormalReportLog.Builder("CGIDCommonUtils", CGBaseLogBean.ACCOUNT_MODULE)
                .module(CGBaseLogBean.ACCOUNT_MODULE)
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .logs("getCgidInfoForJson:" + dataJson.toString())
                .build());
        try {
            CGIDInfoBean cgidInfoBean = new CGIDInfoBean();
            if (dataJson.has("cgid")) {
                cgidInfoBean.cgid = dataJson.getString("cgid");
            }

            if (dataJson.has("cg_name")) {
                // The JSON key cg_name fills the bean's nick_name field; every other key maps to a
                // field of the same name.
                cgidInfoBean.nick_name = dataJson.getString("cg_name");
            }

            if (dataJson.has("avatar_id")) {
                cgidInfoBean.avatar_id = dataJson.getString("avatar_id");
            }

            if (dataJson.has("background_id")) {
                cgidInfoBean.background_id = dataJson.getString("background_id");
            }

            if (dataJson.has("is_vip")) {
                // A present is_vip value that cannot be read as a boolean makes getBoolean throw,
                // so the whole parse returns null rather than a partially filled bean.
                cgidInfoBean.is_vip =dataJson.getBoolean("is_vip");
            }

            if (dataJson.has("email")) {
                cgidInfoBean.email = dataJson.getString("email");
            }

            return cgidInfoBean;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException.
        return null;
    }
}
