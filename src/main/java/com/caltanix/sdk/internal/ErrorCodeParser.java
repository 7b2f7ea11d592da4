/*
 * Pulls a numeric error code out of server JSON, accepting several response layouts and falling
 * back to a caller-supplied default. The string entry point parses the body and hands the object
 * to the plain JSON variant. The uni variant reads the same layouts, but it also reports a success
 * status of 1 and checks an extra uni_code field.
 */
package com.caltanix.sdk.internal;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtil;

import org.json.JSONObject;

public class ErrorCodeParser {
    /**
     * Returns errorCode unchanged when the body is empty or not valid JSON, and logs the failure
     * with the raw body, or with "null" when the body is empty.
     */
    public static int parseErrorCodeFromString(String body, int errorCode) {
        try {
            final JSONObject json = new JSONObject(body);

            int code = parseErrorCodeFromJson(json, errorCode);
            return code;
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.e, null, CGJsonRequest.class.getSimpleName(), String.format("getErrorCode:%s;Error:%s", TextUtils.isEmpty(body) ? "null" : body, e.getMessage()));
        }
        return errorCode;
    }

    public static int parseErrorCodeFromJson(JSONObject body, int errorCode) {
        if (body == null) return errorCode;

        // 新旧接口结构兼容,错误码判断
        int code = errorCode;

        // Example: {"status":0,"error":1002} gives 1002 and {"status":3} gives 3.
        // {"status":1,"code":7} keeps errorCode, because status 1 skips the nested lookup.
        if (body.has("status")) {
            int statusCode = body.optInt("status");
            code = statusCode != 1 ? statusCode : code;
            if (statusCode != 1) {
                if (body.has("error")) {
                    code = body.optInt("error");
                } else if (body.has("code")) {
                    code = body.optInt("code");
                } else if (body.has("data")) {
                    JSONObject data = body.optJSONObject("data");
                    if (data != null && data.has("code")) {
                        code = data.optInt("code");
                    }
                }
            }
        } else if (body.has("code")) {
            code = body.optInt("code");
        }
        return code;
    }

    public static int parseUniErrorCodeFromJson(JSONObject body, int errorCode) {
        if (body == null) return errorCode;

        // 新旧接口结构兼容,错误码判断
        int code = errorCode;

        // Unlike parseErrorCodeFromJson, a status of 1 is returned as the code itself rather than
        // as the default.
        if (body.has("status")) {
            int statusCode = body.optInt("status");
            code = statusCode;
            if (statusCode != 1) {
                if (body.has("error")) {
                    code = body.optInt("error");
                } else if (body.has("code")) {
                    code = body.optInt("code");
                } else if (body.has("data")) {
                    JSONObject data = body.optJSONObject("data");
                    if (data != null && data.has("code")) {
                        code = data.optInt("code");
                    }
                }
            }
        } else if (body.has("code")) {
            code = body.optInt("code");
        } else if (body.has("uni_code")) {
            code = body.optInt("uni_code");
        }
        return code;
    }
}
