/*
 * Mutable holder for one bridge network call, filled by WebViewBridgeNetwork.buildRequestBean and
 * read by CGSWebViewBridgeRequest; toString, used in logging, prints every field, headers and
 * parameters included.
 */
package com.caltanix.sdk.account.cgid.protocol.network;

import java.util.Map;

import bridgeprotocol.NetworkCallback;

public class WebViewRequestBean {

   public boolean sign;

   public String url;

   public String method;

   /**
    * Seconds; each request multiplies it by 1000.
    */
   public int timeout;

   public Map<String, String> headers;

   public Map<String, String> parameters;

   public String parametersStr;

   public NetworkCallback callback;

    @Override
    public String toString() {
        return "CGSWebViewRequestBean{" +
                "sign=" + sign +
                ", url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", timeout=" + timeout +
                ", header=" + headers +
                ", parameters=" + parameters +
                ", parametersStr='" + parametersStr + '\'' +
                ", callback=" + callback +
                '}';
    }
}
