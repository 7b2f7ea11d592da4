/*
 * Carries one bridge request's settings, together with the callback that receives its result, into
 * the static methods of TalvizaWebViewBridgeRequest.
 */
package com.caltanix.sdk.support.talviza.protocol.network;

import com.android.volley.Request;

import bridgeprotocol.NetworkCallback;
import strings.table.StringTable;

import java.util.Map;

public class WebViewRequestBean {
    //请求参数是否参与签名
    public boolean sign;
    //请求的URL地址
    public String url;
    //请求方法GET, POST
    public String method;
    //请求的方法代码0：GET，1：POST。
    public int methodCode = Request.Method.POST;
    //请求的超时时间,单位为秒
    public int timeout = 10;
    /**
     * Not read by any of the request methods shown.
     */
    public String contentType;
    //请求头
    public Map<String, String> headers;
    //请求参数
    public Map<String, String> parameters;
    /**
     * Raw body string used by downloadFile, while sendRequest uses the parameters map.
     */
    public String parametersStr;
    //回调接口
    public NetworkCallback callback;

    @Override
    public String toString() {
        // Covers every field. The callback is printed through its own toString.
        return "CGSWebViewRequestBean{" +
                "sign=" + sign +
                ", url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", methodCode='" + methodCode + '\'' +
                ", timeout=" + timeout +
                StringTable.get(473) + headers +
                ", parameters=" + parameters +
                ", parametersStr='" + parametersStr + '\'' +
                ", callback=" + callback +
                '}';
    }
}
