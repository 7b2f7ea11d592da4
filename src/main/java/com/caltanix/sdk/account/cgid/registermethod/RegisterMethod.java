/*
 * Registers JavaScript bridge handlers on a CGSWebView so the page can read and store CGID info,
 * bind or switch a CGID account, report BI events, check or request an Android permission, list
 * bound social platforms and close the CGID UI. Each handler parses the page's JSON string and
 * works through CGIdHelper, CGAccount, CGBi or PassportRequests. It answers through its
 * BridgeResponder with a BaseResponse serialized by the web view's gson, where success is "1" or
 * "0" and error carries a CGSWebError. registerAllMethods wires all nine handlers. The only
 * instance state is pendingCallback, which the switch handler sets on the UI thread for a later
 * answer.
 */
package com.caltanix.sdk.account.cgid.registermethod;

import strings.table.StringTable;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountGlobalPresenter;
import com.caltanix.sdk.account.CGLoginSession;
import com.caltanix.sdk.account.PassportRequests;
import com.caltanix.sdk.account.cgid.CGIdHelper;
import com.caltanix.sdk.account.cgid.bean.CGIDInfoBean;
import com.caltanix.sdk.bean.base.BaseResponse;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.PermissionUtil;
import com.caltanix.sdk.webview.CGSWebView;
import com.caltanix.sdk.webviewutil.CGSWebError;
import com.caltanix.sdk.webviewutil.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jsbridge.BridgeHandler;
import jsbridge.BridgeResponder;

import org.json.JSONObject;

/**
 * Handlers capture the webView passed to their register method and reuse its gson for every
 * response, so one instance can serve several web views except for the single shared
 * pendingCallback.
 */
public class RegisterMethod {

  // Responder of the pending CGID switch request
  public BridgeResponder pendingCallback;

  /**
   * Answers cgid_inquireInfo with CGIdHelper's cached CGID info as result. The data payload is
   * ignored, and success is set to "1" whatever the cache holds.
   */
  public void registerInquireInfo(CGSWebView webView) {
    webView.registerHandler(
        "cgid_inquireInfo",
        new BridgeHandler() {
          @Override
          public void handle(String data, BridgeResponder function) {
            BaseResponse response = new BaseResponse<>();
            response.result = CGIdHelper.getInstance().getCachedCgidInfo();
            response.success = "1";

            String responseStr = webView.gson.toJson(response);
            LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                CGBaseLogBean.ADVERTISING_MODULE
            )
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("registerMethodInquireCGIDInfo")
                .logs("registerMethodInquireCGIDInfo:" + responseStr)
                .build());
            function.respond(responseStr);
          }
        }
    );
  }

  /**
   * Answers cgid_inquirePlatformType with the social bind list from CGDataControl, shaped by
   * buildPlatformTypeResponse; the page's payload is not read.
   */
  public void registerInquirePlatformType(CGSWebView webView) {
    webView.registerHandler("cgid_inquirePlatformType", new BridgeHandler() {
      @Override
      public void handle(String data, BridgeResponder function) {
        List<String> loginList = CGDataControl.getSocialBindList();
        BaseResponse<JsonObject> response = buildPlatformTypeResponse(loginList);

        String responseStr = webView.gson.toJson(response);
        LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
            CGBaseLogBean.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
            "registerMethodInquirePlatformType").logs("registerMethodInquirePlatformType:" + responseStr).build());
        function.respond(responseStr);
      }
    });
  }

  /**
   * Handles permission_granted with a payload such as {"permission":"<android permission name>"}.
   * A permission already held is answered at once with permission_status "1". Otherwise a listener
   * is installed and the system dialog is shown, and the page is answered later from that
   * listener. A missing, empty or unparsable permission is answered with ParamFormatInvalid.
   */
  public void registerPermissionGranted(CGSWebView webView) {
    webView.registerHandler("permission_granted", new BridgeHandler() {
      @Override
      public void handle(String data, BridgeResponder function) {
        // Final so the anonymous permission listener can capture it; permissionJson is the
        // temporary that the try block may leave null.
        final String permission;
        BaseResponse<JsonObject> response = new BaseResponse<>();
        String permissionJson = null;

        try {
          LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
              CGBaseLogBean.ADVERTISING_MODULE
          ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
              "registerMethodPermissionGranted").logs("registerMethodPermissionGranted:" + data).build());
          JsonObject payloadJson = JsonUtils.parseJsonObject(data);
          if (payloadJson != null) {
            // Gson's get returns null for an absent key, so getAsString throws. The catch below
            // then leaves permissionJson null, which routes to the error branch.
            permissionJson = payloadJson.get("permission").getAsString();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        permission = permissionJson;
        if (TextUtils.isEmpty(permission)) {
          LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
              CGBaseLogBean.ADVERTISING_MODULE
          ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
              "registerMethodPermissionGranted").
              logs("registerMethodPermissionGranted: permission is null").build());
          response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
          response.success = "0";
          function.respond(webView.gson.toJson(response));
        } else {
          final JsonObject j = new JsonObject();
          j.addProperty("permission", permission);
          // Needs a current activity; requireNonNull throws NullPointerException when there is
          // none, and that case is outside the try block.
          int res = ContextCompat.checkSelfPermission(
              Objects.requireNonNull(ContextConstantUtils.getCurrentActivity()),
              permission
          );
          if (res == PackageManager.PERMISSION_GRANTED) {
            j.addProperty("permission_status", "1");
            response.result = j;
            response.success = "1";
            function.respond(webView.gson.toJson(response));
          } else {
            // The listener is installed before requestPermissions so it is already in place when
            // the result comes back. The j and response objects built above are filled in by the
            // listener, not here.
            CGAccountGlobalPresenter.setPermissionListener(new PermissionUtil.OnRequestPermissionListener() {
              @Override
              public void onRequestPermissionResult(HashMap<String, Integer> permRes) {
                // Status is "0" when the map is null, lacks this permission or holds any other
                // value. Calling equals on Integer.valueOf avoids unboxing a null map entry.
                if (permRes == null || !Integer.valueOf(PackageManager.PERMISSION_GRANTED).equals(permRes.get(permission))) {
                  j.addProperty("permission_status", "0");
                } else {
                  j.addProperty("permission_status", "1");
                }

                response.result = j;
                // Success stays "1" even when the permission is denied; the outcome is carried
                // only by permission_status.
                response.success = "1";
                String responseStr = webView.gson.toJson(response);
                LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                    CGBaseLogBean.ADVERTISING_MODULE
                ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
                    "registerMethodPermissionGranted").
                    logs("registerMethodPermissionGranted: responseStr " + responseStr).build());
                function.respond(responseStr);
              }
            });
            ActivityCompat.requestPermissions(ContextConstantUtils.getCurrentActivity(), new String[]{
                permission
            }, PermissionUtil.REQUEST_JS_CODE);
          }
        }
      }
    });
  }

  /**
   * Only this register method guards against a null web view itself. The handler logs the payload
   * with access tokens removed, then hands it to handleRegister. An exception thrown while parsing
   * or reading fields, such as a missing key, is answered with ParamFormatInvalid through
   * handleRegisterError.
   */
  public void registerCgidRegister(CGSWebView webView) {
    if (webView == null) {
      return;
    }
    webView.registerHandler(
        "cgid_register",
        new BridgeHandler() {
          @Override
          public void handle(String data, BridgeResponder function) {
            // The log method name is taken from StringTable at index 384 instead of being written
            // inline.
            String methodName = StringTable.get(384);
            try {
              JsonObject payloadJson = JsonUtils.parseJsonObject(data);
              LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                  CGBaseLogBean.ADVERTISING_MODULE
              ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName(
                  methodName).logs(methodName + withoutAccessToken(payloadJson)).build());
              handleRegister(payloadJson, function, webView.gson);
            } catch (Exception e) {
              handleRegisterError(function, webView.gson);
            }
          }
        }
    );
  }

  /**
   * Expects JSON such as {"event_name":"open","event_data":{"k":1}} and forwards it as
   * sdkInnerEventReport("open", sdk_collection, "{\"k\":1}"). event_data is optional but must be
   * an object when present. Empty data gives ParamMissing. A missing event_name or a non-object
   * event_data throws and gives ParamFormatInvalid. If parsing yields null, nothing is reported
   * and success stays "1".
   */
  public BaseResponse<JsonObject> reportBiEvent(String data) {
    BaseResponse<JsonObject> responseObj = new BaseResponse<>();
    if (TextUtils.isEmpty(data)) {
      responseObj.success = "0";
      responseObj.error = CGSWebError.CGSWBErrorParamMissing;
      return responseObj;
    }

    responseObj.success = "1";
    try {
      JsonObject payloadJson = JsonUtils.parseJsonObject(data);
      if (payloadJson != null) {
        String eventName = payloadJson.get("event_name").getAsString();
        String eventData = null;
        if (JsonUtils.hasMember(payloadJson, "event_data")) {
          eventData = payloadJson.get("event_data").getAsJsonObject().toString();
        }
        LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
            CGBaseLogBean.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("biEventReport").
            logs(
                "biEventReport eventName:" + eventName + " eventData:" + eventData).build());
        CGBi.getInstance().sdkInnerEventReport(eventName, BiSingleEventName.sdk_collection, eventData);
        responseObj.success = "1";
      }
    } catch (Exception e) {
      e.printStackTrace();
      responseObj.success = "0";
      responseObj.error = CGSWebError.CGSWBErrorParamFormatInvalid;
    }

    return responseObj;
  }

  /**
   * Builds the passport login_with_sns request. For example, cid "123" gives platform_id
   * "cgid:123" with social_type "cgid" and os "android". fpid is left out when null or empty,
   * while game_id always comes from ContextConstantUtils.
   */
  public HashMap<String, String> buildBindParams(String cid, String at, String fpid) {
    final HashMap<String, String> params = new HashMap<>();
    params.put("method", "login_with_sns");
    params.put("platform_id", String.format("cgid:%s", cid));
    params.put("social_type", "cgid");
    params.put("os", "android");
    params.put("require_bound_info", "true");
    params.put("access_token", at);
    params.put("game_id", ContextConstantUtils.getGameId());
    if (!TextUtils.isEmpty(fpid)) {
      params.put("fpid", fpid);
    }

    return params;
  }

  /**
   * success is always "1". A null list leaves result unset, and an empty list gives
   * {"platform_types":[]}. Entries keep the list's order.
   */
  public BaseResponse<JsonObject> buildPlatformTypeResponse(List<String> loginList) {
    BaseResponse<JsonObject> responseObj = new BaseResponse<>();
    responseObj.success = "1";
    if (loginList != null) {
      JsonObject j = new JsonObject();
      JsonArray platformTypesJsonArray = new JsonArray();
      for (String s : loginList) {
        platformTypesJsonArray.add(s);
      }
      j.add("platform_types", platformTypesJsonArray);
      responseObj.result = j;
    }

    return responseObj;
  }

  /**
   * Stores CGID info sent by the page. Input shaped {"status":"1","data":{...}} has data
   * deserialized into CGIDInfoBean, saved through CGIdHelper and marked success "1". Any other
   * shape returns success "0" with no error. A thrown exception sets ParamFormatInvalid with the
   * exception message as its description.
   */
  public BaseResponse<JsonObject> fetchCgidInfo(String data) {
    BaseResponse<JsonObject> responseObj = new BaseResponse<>();
    responseObj.success = "0";
    try {
      JsonObject rootJson = JsonUtils.parseJsonObject(data);
      // getAsString also turns a numeric status 1 into "1", so both "1" and 1 pass this check.
      if (rootJson.has("status") && "1".equals(rootJson.get("status").getAsString()) && rootJson.has("data")) {
        JsonObject dataJson = rootJson.getAsJsonObject("data");
        CGIDInfoBean cgidInfo = new Gson().fromJson(dataJson, CGIDInfoBean.class);
        CGIdHelper.getInstance().saveLocalCgidInfo(cgidInfo);
        responseObj.success = "1";
        LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
            CGBaseLogBean.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("getCGIDInfo").logs("getCGIDInfo" + data).build());
      }
    } catch (Exception e) {
      responseObj.error = CGSWebError.CGSWBErrorParamFormatInvalid;
      responseObj.error.setDesc(e.getMessage());
    }

    return responseObj;
  }

  /**
   * Returns without registering anything when webView is null; the individual register methods,
   * except registerCgidRegister, do not check for null themselves.
   */
  public void registerAllMethods(CGSWebView webView) {
    if (webView == null) {
      return;
    }

    LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
        CGBaseLogBean.ADVERTISING_MODULE
    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethod").
        logs("registerMethod: start registerMethod ").build());

    registerCgidRegister(webView);
    registerGetCgidInfo(webView);
    registerInquireInfo(webView);
    registerUiClose(webView);
    registerCgidLogout(webView);
    registerBiEvent(webView);
    registerInquirePlatformType(webView);
    registerPermissionGranted(webView);
    registerCgidSwitch(webView);
  }

  /**
   * Thin wrapper: all validation and the BI call live in reportBiEvent, whose response is sent
   * back unchanged.
   */
  public void registerBiEvent(CGSWebView webView) {
    webView.registerHandler("cgid_biEvent", new BridgeHandler() {
      @Override
      public void handle(String data, BridgeResponder function) {
        LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
            CGBaseLogBean.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethodBIEvent").
            logs("registerMethodBIEvent data:" + data).build());
        BaseResponse<JsonObject> response = reportBiEvent(data);
        function.respond(webView.gson.toJson(response));
      }
    });
  }

  /**
   * Clears the stored CGID info, then notifies logout, and always answers success "1" whatever the
   * payload holds.
   */
  public void registerCgidLogout(CGSWebView webView) {
    webView.registerHandler("cgid_cgidLogout", new BridgeHandler() {
      @Override
      public void handle(String data, BridgeResponder function) {
        LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
            CGBaseLogBean.ADVERTISING_MODULE
        ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethodCGIDLogout").
            logs("registerMethodCGIDLogout data:" + data).build());
        BaseResponse<JsonObject> response = new BaseResponse<>();
        response.success = "1";

        CGIdHelper.getInstance().clearCgidInfo();
        CGIdHelper.getInstance().notifyLogout();
        function.respond(webView.gson.toJson(response));
      }
    });
  }

  /**
   * switch_type "1" with non-empty cg_social_id and access_token starts tryBindElseLoginCgid on
   * the UI thread and sends no answer here; the answer must come later through pendingCallback. An
   * empty id or token gives ParamMissing. Any other switch_type clears the stored info and
   * succeeds. A missing key or a null activity throws inside the try and gives ParamFormatInvalid.
   */
  public void registerCgidSwitch(CGSWebView webView) {
    webView.registerHandler(
        "cgid_cgidSwitch",
        new BridgeHandler() {
          @Override
          public void handle(String data, BridgeResponder function) {
            BaseResponse<JsonObject> response = new BaseResponse<>();

            try {
              JsonObject payloadJson = JsonUtils.parseJsonObject(data);
              LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                  CGBaseLogBean.ADVERTISING_MODULE
              ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethodCGIDSwitch").
                  logs("registerMethodCGIDSwitch payloadJson:" + withoutAccessToken(payloadJson).toString()).build());
              String switchType = payloadJson.get("switch_type").getAsString();
              if ("1".equals(switchType)) {
                final String socialId = payloadJson.get("cg_social_id").getAsString();
                final String accessToken = payloadJson.get("access_token").getAsString();

                if (!TextUtils.isEmpty(socialId) && !TextUtils.isEmpty(accessToken)) {
                  final BridgeResponder responder = function;
                  ContextConstantUtils.getCurrentActivity().runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          // The responder is stored on the UI thread just before the bind starts.
                          // Only one is kept, so a second switch replaces a first one that has not
                          // been answered yet.
                          pendingCallback = responder;
                          CGAccount.getInstance().tryBindElseLoginCgid(socialId, accessToken);
                        }
                      }
                  );
                } else {
                  response.success = "0";
                  response.error = CGSWebError.CGSWBErrorParamMissing;
                  function.respond(webView.gson.toJson(response));
                }
              } else {
                CGIdHelper.getInstance().clearCgidInfo();
                response.success = "1";
                function.respond(webView.gson.toJson(response));
              }
            } catch (Exception e) {
              e.printStackTrace();
              response.success = "0";
              response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
              function.respond(webView.gson.toJson(response));
            }
          }
        }
    );
  }

  /**
   * Forwards the integer close_type to notifyUiClose. Whether parsing succeeds or fails, the web
   * view dialog is dismissed before the page gets its answer.
   */
  public void registerUiClose(CGSWebView webView) {
    webView.registerHandler(
        "cgid_UIClose",
        new BridgeHandler() {
          @Override
          public void handle(String data, BridgeResponder function) {
            BaseResponse<JsonObject> baseResponse = new BaseResponse<>();

            try {
              JsonObject payloadJson = JsonUtils.parseJsonObject(data);
              LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                  CGBaseLogBean.ADVERTISING_MODULE
              ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethodCGIDUIClose").
                  logs("registerMethodCGIDUIClose payloadJson:" + payloadJson.toString()).build());
              int closeType = payloadJson.get("close_type").getAsInt();
              CGIdHelper.getInstance().notifyUiClose(closeType);
              baseResponse.success = "1";
            } catch (Exception e) {
              e.printStackTrace();
              baseResponse.success = "0";
              baseResponse.error = CGSWebError.CGSWBErrorParamFormatInvalid;
            }

            // Runs after the try/catch, so even a malformed payload still closes the dialog.
            CGIdHelper.getInstance().dismissWebViewDialog();
            function.respond(webView.gson.toJson(baseResponse));
          }
        }
    );
  }

  /**
   * Despite the handler name, the page supplies the info here; fetchCgidInfo parses and stores it,
   * and the result is logged before it is sent.
   */
  public void registerGetCgidInfo(CGSWebView webView) {
    webView.registerHandler(
        "cgid_getCGIDInfo",
        new BridgeHandler() {
          @Override
          public void handle(String data, BridgeResponder function) {
            BaseResponse<JsonObject> response = fetchCgidInfo(data);

            String responseStr = webView.gson.toJson(response);
            LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
                CGBaseLogBean.ADVERTISING_MODULE
            ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("registerMethodGetCGIDInfo").logs(
                "registerMethodGetCGIDInfo" + responseStr).build());
            function.respond(responseStr);
          }
        }
    );
  }

  /**
   * Needs status "1" and a data object, or it answers with an error. If data.fpid differs from the
   * session's fpid, for example session "A" against payload "B", the cgid_info is only kept as
   * pending and success is sent without binding. On a match, the info is bound through a passport
   * request and the page is answered from its callback. A missing fpid or cg_social_id throws, and
   * the caller's catch reports it.
   */
  private void handleRegister(JsonObject rootJson, BridgeResponder function, Gson gson) {
    if (!isStatusOk(rootJson)) {
      handleRegisterError(function, gson);
      return;
    }

    JsonObject dataJson = extractData(rootJson);
    final String curFpid = extractFpid(dataJson);
    if (!isFpidMatched(curFpid)) {
      LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
          CGBaseLogBean.ADVERTISING_MODULE
      ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("isResultFpidMatched  false").
          logs("isResultFpidMatched false").build());

      applyCgidInfo(dataJson, function, gson);
      return;
    }

    // Both fields are required on the bind path; getAsString on an absent key throws, and the
    // catch in registerCgidRegister turns that into ParamFormatInvalid.
    final String cgSocialId = dataJson.get("cg_social_id").getAsString();
    final String accessToken = dataJson.get("access_token").getAsString();
    CGIDInfoBean cgidInfoBean = parseCgidInfo(dataJson);

    bindCgid(cgidInfoBean, cgSocialId, accessToken, function, gson);
  }

  /**
   * Same acceptance rule as fetchCgidInfo: a status that reads as "1" and a data member present.
   */
  private boolean isStatusOk(JsonObject rootJson) {
    return rootJson.has("status") && "1".equals(rootJson.get("status").getAsString()) && rootJson.has("data");
  }

  private JsonObject extractData(JsonObject rootJson) {
    return rootJson.getAsJsonObject("data");
  }

  private String extractFpid(JsonObject dataJson) {
    return dataJson.get("fpid").getAsString();
  }

  /**
   * curFpid is non-null here because getAsString succeeded. A null session fpid never matches and
   * so sends the payload down the pending path.
   */
  private boolean isFpidMatched(String curFpid) {
    return curFpid.equals(CGLoginSession.getInstance().getFpid());
  }

  /**
   * Keeps the info in CGIdHelper as pending instead of saving it, and tells the page the call
   * succeeded.
   */
  private void applyCgidInfo(JsonObject dataJson, BridgeResponder function, Gson gson) {
    CGIDInfoBean cgidInfoBean = parseCgidInfo(dataJson);
    CGIdHelper.getInstance().setPendingCgidInfo(cgidInfoBean);
    function.respond(gson.toJson(successResponse()));
  }

  /**
   * Reads the nested cgid_info object; when it is absent, Gson's fromJson given a null element
   * returns null.
   */
  private CGIDInfoBean parseCgidInfo(JsonObject dataJson) {
    JsonObject bindInfoJson = dataJson.getAsJsonObject("cgid_info");
    return new Gson().fromJson(bindInfoJson, CGIDInfoBean.class);
  }

  /**
   * Shared error path for register: always ParamFormatInvalid, and it is logged before being sent.
   */
  private void handleRegisterError(BridgeResponder function, Gson gson) {
    BaseResponse<JsonObject> response = new BaseResponse<>();
    response.success = "0";
    response.error = CGSWebError.CGSWBErrorParamFormatInvalid;
    String errStr = gson.toJson(response);
    LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
        CGBaseLogBean.ADVERTISING_MODULE
    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handleRegisterError").
        logs(
            "handleRegisterError" + errStr).build());
    function.respond(errStr);
  }

  /**
   * Sends the login_with_sns request with the current session fpid and answers the page only from
   * the success or error callback.
   */
  private void bindCgid(
      final CGIDInfoBean cgidInfoBean,
      final String cgSocialId,
      final String accessToken,
      final BridgeResponder function,
      final Gson gson
  ) {
    LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
        CGBaseLogBean.ADVERTISING_MODULE
    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("bindCGID").
        logs("bindCGID\uff1a" + cgidInfoBean.toJsonString() +
            " cgsocialid:" + cgSocialId).build());

    HashMap<String, String> params = buildBindParams(
        cgSocialId, accessToken, CGLoginSession.getInstance().getFpid()
    );
    PassportRequests.requestPassport(params, new PassportRequests.PassportCallback() {
      @Override
      public void onSuccess(JSONObject result) {
        handleBindCgidSuccess(cgidInfoBean, function, gson);
      }

      @Override
      public void onError(CGError error) {
        handleBindCgidError(function, gson, error);
      }
    });

    // Runs right after the request is issued, not when it completes, so the pending info is
    // cleared whether the bind later succeeds or fails.
    CGIdHelper.getInstance().setPendingCgidInfo(null);
  }

  /**
   * The info is saved locally only after the passport server accepted the bind; the page then gets
   * success "1".
   */
  private void handleBindCgidSuccess(
      CGIDInfoBean cgidInfoBean, BridgeResponder function, Gson gson
  ) {
    CGIdHelper.getInstance().saveLocalCgidInfo(cgidInfoBean);
    String successStr = gson.toJson(successResponse());
    LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
        CGBaseLogBean.ADVERTISING_MODULE
    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handleBindCGIDSuccess").
        logs("handleBindCGIDSuccess" + successStr).build());
    function.respond(successStr);
  }

  private BaseResponse<JsonObject> successResponse() {
    BaseResponse<JsonObject> response = new BaseResponse<>();
    response.success = "1";
    return response;
  }

  /**
   * Returns a copy with every access_token key removed at any object depth. For example,
   * {"a":1,"access_token":"x","d":{"access_token":"y","b":2}} becomes {"a":1,"d":{"b":2}}. Only
   * object values are descended into, and arrays and primitives are added as the same instances. A
   * null input gives null.
   */
  private JsonObject withoutAccessToken(JsonObject json) {
    if (json == null) {
      return null;
    }
    JsonObject copy = new JsonObject();
    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      if ("access_token".equals(entry.getKey())) {
        continue;
      }
      JsonElement value = entry.getValue();
      copy.add(entry.getKey(), value != null && value.isJsonObject()
          ? withoutAccessToken(value.getAsJsonObject()) : value);
    }
    return copy;
  }

  /**
   * Passport failures are reported as NetWorkFailed, with the CGError serialized as JSON in the
   * error description, then logged and sent.
   */
  private void handleBindCgidError(
      BridgeResponder function, Gson gson, CGError error
  ) {
    BaseResponse<JsonObject> response = new BaseResponse<>();
    response.success = "0";
    response.error = CGSWebError.CGSWBErrorNetWorkFailed;
    response.error.setDesc(error.toJsonString());
    String errStr = gson.toJson(response);
    LogUtil.terminal(new CGNormalReportLog.Builder("RegisterMethod",
        CGBaseLogBean.ADVERTISING_MODULE
    ).logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("handleBindCGIDError").logs(
        "handleBindCGIDError" + errStr).build());
    function.respond(errStr);
  }
}
