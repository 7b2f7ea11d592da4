/*
 * Bridges the CGAccount account SDK to a Unity game on Android. Unity calls the public static
 * methods, and many of them post their CGAccount call to the UI thread through CGMainThreadUtils,
 * while others call CGAccount directly on the caller's thread. Results come back in two ways:
 * through one shared CGAccount.Delegate that setDelegate installs, and through callback objects
 * created for single calls. Each result builds a Gson JsonObject whose
 * CGWrapperUtils.CALLBACK_FUNCTION_NAME field names the Unity-side handler, adds its payload, and
 * passes the string to UnitSendMessage. Nothing reaches Unity until setDelegate has stored a
 * non-null CGSDKUnityCallBack in the static callBack field, which every sending path tests first.
 */
package com.caltanix.sdk.unity3d;

import common.text.StringTable;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Patterns;

import com.caltanix.sdk.CGCallback;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.CGResultCallback;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.account.CGAccount;
import com.caltanix.sdk.account.CGAccountType;
import com.caltanix.sdk.account.CGChannelLogoutReason;
import com.caltanix.sdk.account.CGSessionBase;
import com.caltanix.sdk.account.CGSwitchAccountStatus;
import com.caltanix.sdk.account.SessionCallback;
import com.caltanix.sdk.account.bean.CGAccountInfo;
import com.caltanix.sdk.account.bean.CountryCallingCodeBean;
import com.caltanix.sdk.account.bean.MobileLoginBean;
import com.caltanix.sdk.unity3d.core.CGSDKUnityCallBack;
import com.caltanix.sdk.utils.CGMainThreadUtils;
import com.caltanix.sdk.utils.LocalStorageUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import vipmall.VipMallAuthorization;

// sdk for unity
public  class CGAccountWrapper {


  /**
   * All state is static, so there is one Unity bridge per process. The activity held here is
   * captured in setDelegate. The calls post their work through CGMainThreadUtils, so they do not
   * need that activity to still be reachable.
   */
  private static WeakReference<Activity> activityWeakReference;
  /**
   * The Unity receiver that UnitSendMessage forwards each JSON string to. It stays null until
   * setDelegate runs. Every event handler reads it at event time rather than capturing it, so a
   * later setDelegate with a new receiver applies to the next event. When it is null, an event is
   * logged as an error and is not kept here for later delivery.
   */
  private static CGSDKUnityCallBack callBack;

  /**
   * Tag used in every LogUtil.terminal call in this class; getSimpleName makes it the bare class
   * name, CGAccountWrapper.
   */
  private static String LOG_TAG = CGAccountWrapper.class.getSimpleName();

  /**
   * The one delegate passed to CGAccount in setDelegate. It keeps no state of its own. Each
   * handler follows the same steps: build a fresh JsonObject, set the Unity method name, add the
   * payload, log the result at debug level, then send it. registerWithEmail and bindEmail also
   * call it directly to report their own input checks as if the SDK had failed.
   */
  private static CGAccount.Delegate delegate = new CGAccount.Delegate() {

    // Unity receives an object with the function name OnLoginSuccess and the serialized session;
    // session must be non-null because toJsonString is called on it.
    @Override
    public void onLoginSuccess(CGSessionBase session) {

      // With no receiver the success is only logged at error level; the session is dropped rather
      // than stored for a receiver set later.
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginSuccess");
        // The session text from toJsonString is stored as a JSON string value, not a nested
        // object, so Gson escapes it and the Unity side must parse that field a second time.
        statusProvider.addProperty(CGWrapperUtils.SESSION, session.toJsonString());
        LogUtil
            .terminal(LogUtil.LogType.d, null, LOG_TAG,
                String.format("onLoginSuccess success :%s", statusProvider.toString()));
        // onLoginSuccess

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginSuccess success ,but callback is null");
      }
    }

    // The error goes through CGError.toJsonString under CGWrapperUtils.ERROR as an escaped string,
    // like the session above. cgError must be non-null here because there is no guard before
    // toJsonString. registerWithEmail also sends its PasswordLength and EmailInvalid checks
    // through this handler.
    @Override
    public void onLoginError(CGError cgError) {
      if (callBack != null) {

        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onLoginError success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onLoginError success ,but callback is null");
      }

    }

    // Same shape as OnLoginSuccess but under the name OnBindAccountSuccess, so Unity can tell a
    // completed bind from a login even though both carry a session string.
    @Override
    public void onBindAccountSuccess(CGSessionBase session) {
      if (callBack != null) {

        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountSuccess");
        statusProvider.addProperty(CGWrapperUtils.SESSION, session.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnBindAccountSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountSuccess success ,but callback is null");
      }

    }

    // bindEmail also calls this handler for its local checks, so on the bind path Unity sees
    // PasswordLength and EmailInvalid under OnBindAccountError, while the register path reports
    // the same codes under OnLoginError.
    @Override
    public void onBindAccountError(CGError cgError) {
      if (callBack != null) {

        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindAccountError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnBindAccountError success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindAccountError success ,but callback is null");
      }


    }

    // The flag b picks the outcome. When false, the handler sends OnGetBindInfoError with the
    // fixed GetSocialBindINfoError code, ignores bindInfo and returns early. When true, it sends
    // OnGetBindInfoSuccess with the user id, the social array and, if one is stored, a bound
    // email.
    @Override
    public void onBindSocialInfo(boolean b, JSONArray bindInfo) {

      JsonObject statusProvider = new JsonObject();
      if (!b) {
        if (callBack != null) {
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoError");
          statusProvider.addProperty(CGWrapperUtils.ERROR, CGError.GetSocialBindINfoError.toJsonString());
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnGetBindInfoError success :%s", statusProvider.toString()));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoError success ,but callback is null");
        }


        return;
      }

      if (callBack != null) {

        if (bindInfo != null) {
          bindInfo.toString();
        }
        // The org.json array from the SDK is re-parsed into a Gson JsonArray, so it can be nested
        // with add as a real array. This is the only payload in this class nested as structure
        // instead of as an escaped string.
        JsonArray account = JsonParser
            .parseString(bindInfo.toString()).getAsJsonArray();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnGetBindInfoSuccess");
        // The user id is read from ContextConstantUtils when the event is sent, not taken from the
        // callback's arguments.
        statusProvider.addProperty(CGWrapperUtils.FPID, ContextConstantUtils.getUserId());
        statusProvider.add(CGWrapperUtils.SOCIAL_DETAIL, account);
        // Reads the email saved locally under the key account_email for the current activity.
        // TextUtils.isEmpty treats null and "" alike, so either case leaves the EMAIL key out of
        // the payload.
        String bindedEmail = LocalStorageUtils
            .retrieve(ContextConstantUtils.getCurrentActivity(), "account_email", null);
        if (!TextUtils.isEmpty(bindedEmail)) {
          statusProvider.addProperty(CGWrapperUtils.EMAIL, bindedEmail);
        }

        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnGetBindInfoSuccess success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnGetBindInfoSuccess success ,but callback is null");
      }

    }

    // The SDK's boolean b goes out under ISBIND as a JSON boolean, not a string, next to the
    // session string, so Unity receives for example "isbind"-style true or false without parsing.
    @Override
    public void onBindOrLoginSuccess(boolean b, CGSessionBase session) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginSuccess");
        statusProvider.addProperty(CGWrapperUtils.ISBIND, b);
        statusProvider.addProperty(CGWrapperUtils.SESSION, session.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnBindOrLoginSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginSuccess success ,but callback is null");
      }

    }

    // Error counterpart of OnBindOrLoginSuccess; like the other error handlers it needs a non-null
    // cgError for toJsonString.
    @Override
    public void onBindOrLoginError(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnBindOrLoginError success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginError success ,but callback is null");
      }


    }

    // The email argument goes out under the FPID key, not EMAIL, so the Unity handler for
    // OnBindOrLoginWithAgainConfirmEmail must read it from that field.
    @Override
    public void onBindOrLoginWithAgainConfirmEmail(String email) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginWithAgainConfirmEmail");
        statusProvider.addProperty(CGWrapperUtils.FPID, email);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnBindOrLoginWithAgainConfirmEmail success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnBindOrLoginWithAgainConfirmEmail success ,but callback is null");
      }
    }

    // Unity receives the function name OnBindOrLoginWithAgainConfirm from this handler, with the
    // email again under FPID; the name onBindOrLoginWithConfirm appears only in the log text.
    @Override
    public void onBindOrLoginWithConfirm(String email) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnBindOrLoginWithAgainConfirm");
        statusProvider.addProperty(CGWrapperUtils.FPID, email);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onBindOrLoginWithConfirm success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onBindOrLoginWithConfirm success ,but callback is null");
      }
    }

    // The SDK's message string is forwarded under the FPID key.
    @Override
    public void onResetMobilePasswordSuccess(String message) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordSuccess");
        statusProvider.addProperty(CGWrapperUtils.FPID, message);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnResetMobilePasswordSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordSuccess success ,but callback is null");
      }
    }

    @Override
    public void onResetMobilePasswordError(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetMobilePasswordError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnResetMobilePasswordError success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
      }
    }

    // A new Gson serializes the list, and the result is stored as a string under MESSAGE, so Unity
    // gets a JSON array inside a string. An empty list gives "[]", and a null list gives the text
    // null.
    @Override
    public void onCountryCallingCodeSuccess(List<CountryCallingCodeBean> list) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeSuccess");
        statusProvider.addProperty(CGWrapperUtils.MESSAGE, new Gson().toJson(list));
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnCountryCallingCodeSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeSuccess success ,but callback is null");
      }
    }

    @Override
    public void onCountryCallingCodeError(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCountryCallingCodeError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnCountryCallingCodeError success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCountryCallingCodeError success ,but callback is null");
      }
    }

    // The message is sent unchanged under MESSAGE.
    @Override
    public void onSendSmsCodeSuccess(String message) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeSuccess");
        statusProvider.addProperty(CGWrapperUtils.MESSAGE, message);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnSendSmsCodeSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeSuccess success ,but callback is null");
      }
    }

    @Override
    public void onSendSmsCodeError(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSendSmsCodeError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnSendSmsCodeError success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnSendSmsCodeError success ,but callback is null");
      }
    }

    // The SDK reports this step as pending, but Unity receives the name OnResetPasswordSuccess,
    // with the message under FPID.
    @Override
    public void onResetPasswordPending(String message) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordSuccess");
        statusProvider.addProperty(CGWrapperUtils.FPID, message);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnResetPasswordSuccess success :%s", statusProvider.toString()));

        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordSuccess success ,but callback is null");
      }
    }

    // Error counterpart for resetPassword, sent as OnResetPasswordError with the error string
    // under ERROR.
    @Override
    public void onResetPasswordError(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnResetPasswordError");
        statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format(StringTable.get(474), statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetPasswordError success ,but callback is null");
      }
    }

    // Unlike the other handlers, this one uses the literal lowercase keys cgid, cgcode and fpid
    // instead of CGWrapperUtils constants. With no receiver it neither sends nor logs anything.
    @Override
    public void onCgIdAutoLogin(String cgId, String cgCode, String fpid) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCgIdAutoLogin");
        statusProvider.addProperty("cgid", cgId);
        statusProvider.addProperty("cgcode", cgCode);
        statusProvider.addProperty("fpid", fpid);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onCgIdAutoLogin success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      }
    }

    // Carries only the function name, with no payload.
    @Override
    public void onNeedVIPMAllAuthorization() {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnNeedVIPMAllAuthorization");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnNeedVIPMAllAuthorization :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnNeedVIPMAllAuthorization ,but callback is null");
      }
    }

    // A null cgError leaves the ERROR key out. The same function name covers both outcomes, so
    // Unity must test for that key to tell them apart.
    @Override
    public void onAuthorizeVipMallUserCallback(CGError cgError) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAuthorizeVipMallUserCallback");
        if (cgError != null) {
          statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
        }
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnAuthorizeVipMallUserCallback :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAuthorizeVipMallUserCallback ,but callback is null");
      }
    }


    // onLogout and onCloseUserCenter below both send a bare object that holds only the function
    // name.
    @Override
    public void onLogout() {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLogout");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onLogout success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onLogout success ,but callback is null");
      }
    }

    @Override
    public void onCloseUserCenter() {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnCloseUserCenter");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("OnCloseUserCenter success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnCloseUserCenter success ,but callback is null");
      }

    }

    // reason is sent as its enum constant name, so it must be non-null. message is added under the
    // literal key message only when it is non-null and non-empty.
    @Override
    public void onChannelLogout(CGChannelLogoutReason reason, String message) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnChannelLogout");
        statusProvider.addProperty("logout_reason", reason.name());
        if (message != null && !message.isEmpty()) {
          statusProvider.addProperty("message", message);
        }
        LogUtil
            .terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("onChannelLogout :%s", statusProvider));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onChannelLogout ,but callback is null");
      }
    }

    // Every field is always present, so Unity can read them without checks. The status goes out as
    // its numeric id, the account type as its enum name or "" when null, needlogout as a JSON
    // boolean, and both fpids as "" when null or empty. status itself must be non-null.
    @Override
    public void onSwitchPGSAccountStatus(CGSwitchAccountStatus status, CGAccountType accountType,
        boolean b, String currentfpid, String tofpid) {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnSwitchPGSAccountStatus");

        statusProvider.addProperty("CGSwitchAccountStatus", status.getId());
        statusProvider.addProperty("CGAccountType", accountType != null ? accountType.name() : "");
        statusProvider.addProperty("needlogout", b);
        statusProvider.addProperty("currentFpid", TextUtils.isEmpty(currentfpid) ? "" : currentfpid);
        statusProvider.addProperty("toFpid", TextUtils.isEmpty(tofpid) ? "" : tofpid);
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onSwitchPGSAccountStatus success :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnResetMobilePasswordError success ,but callback is null");
      }

    }

    // Sends a bare OnUserCenterOpenFailed object with no payload.
    @Override
    public void onUserCenterOpenFailed() {
      if (callBack != null) {
        JsonObject statusProvider = new JsonObject();
        statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnUserCenterOpenFailed");
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            String.format("onUserCenterOpenFailed :%s", statusProvider.toString()));
        UnitSendMessage(statusProvider.toString());
      } else {
        LogUtil
            .terminal(LogUtil.LogType.e, null, LOG_TAG, "onUserCenterOpenFailed ,but callback is null");
      }
    }
  };

  ;

  /**
   * This maps the integer account codes from Unity to the names passed to
   * CGAccountType.fromString. The int-based login, bind, bind-or-login and confirm calls below
   * still use it. Code 7 maps to an empty string, while 22, 24 and anything outside 0 to 26 map
   * to null. For example, 10 gives "google" and 25 gives "email_social". The map is rebuilt on
   * every call.
   */
  @Deprecated
  public static String getAccountTypeFromInt(int type) {
    HashMap<Integer, String> typeList = new HashMap<>();
    // account
    typeList.put(0, "express");
    typeList.put(1, "email");
    // third
    typeList.put(2, "facebook");
    typeList.put(3, "vk");
    typeList.put(4, "wechat");
    typeList.put(5, "googleplus");
    typeList.put(6, "gamecenter");
    typeList.put(7, "");
    typeList.put(8, "mobile");
    typeList.put(9, "naver");
    typeList.put(10, "google");
    typeList.put(11, "cache");
    typeList.put(12, "apple");
    typeList.put(13, "twitter");
    typeList.put(14, "platform");
    typeList.put(15, "huawei");
    typeList.put(16, "cgid");
    typeList.put(17, "googlepgs");
    typeList.put(18, "qq");
    typeList.put(19, "taptap");
    typeList.put(20, "cn-media");
    typeList.put(21, "douyin");
    typeList.put(23, "alipay");


    typeList.put(25, "email_social");
    typeList.put(26, "daldazo");
    return typeList.get(type);

  }

  /**
   * Final step for every event: it logs the payload together with the current thread's name, then
   * passes the string to the Unity receiver's onCommonResult. It does not switch threads, so
   * Unity's side runs on whatever thread delivered the SDK callback. Because it is public, other
   * code can also push any JSON string through the same channel.
   */
  public static void UnitSendMessage(String statusProvider) {
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
        String.format("unity UnitSendMessage:%s ,currentThread:%s", statusProvider,
            Thread.currentThread().getName()));
    // The handlers have already checked callBack, but this second check means a direct call with
    // no receiver only logs instead of throwing.
    if (callBack != null) {
      callBack.onCommonResult(statusProvider);
    }
  }

  /**
   * Captures whichever activity is current at that moment; the calls below post to the main
   * thread, so they keep working after that activity is gone. Calling it again replaces the Unity
   * callback; passing null silences all events while the SDK delegate stays registered.
   */
  public static void setDelegate(final CGSDKUnityCallBack unityCallBack) {
    // Logs only whether the callback is null, not the object itself.
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
        String.format("unity setDelegate unityCallBack:%s",
            unityCallBack != null ? "non-null" : "null"));

    // The activity comes from ContextConstantUtils rather than from the caller, so it is whatever
    // activity is current when Unity makes this call.
    activityWeakReference = new WeakReference<>(ContextConstantUtils.getCurrentActivity());
    // callBack is assigned before CGAccount receives the delegate, so once the delegate is
    // registered it already reads the new receiver.
    callBack = unityCallBack;

    // The same static delegate instance is passed each time, so repeated setDelegate calls hand
    // the SDK the same listener rather than a new one.
    CGAccount.getInstance().setDelegate(delegate);

    // Registers a standing account-info listener that reports under OnAccountInfoCallback.
    // getAccountInfo sends the same function name through its own per-request callback, so Unity
    // cannot tell which path produced a message. ERROR and MESSAGE are each added only when the
    // SDK passes a non-null value, so a message may carry either, both or neither.
    CGAccount.getInstance().setAccountInfoCallback(new CGAccount.AccountInfoCallback() {
      @Override
      public void onAccountInfoCallback(CGAccountInfo cgAccountAgeInfo, CGError cgError) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();

          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAccountInfoCallback");
          if (cgError != null) {
            provider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          }
          if (cgAccountAgeInfo != null) {
            provider.addProperty(CGWrapperUtils.MESSAGE, cgAccountAgeInfo.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnAccountAgeInfoCallback success :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, StringTable.get(1081));
        }
      }
    });

  }

  // login
  public static void login() {
    // The call is posted to the UI thread and returns before the SDK starts work. Results reach
    // Unity through the delegate.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().login();
      }
    });
  }

  // login
  public static void login(final int accountType) {
    // Worked example: login(2) looks up "facebook" in getAccountTypeFromInt,
    // CGAccountType.fromString turns that name into the SDK enum, and then login runs with it. The
    // lookup happens inside the posted Runnable, on the UI thread.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccountType unityType = CGAccountType.fromString(getAccountTypeFromInt(accountType));
        CGAccount.getInstance().login(unityType);
      }
    });
  }

  // loginWithPGSPrior
  public static void loginWithPGSPrior() {
    // Posts the PGS-first login to the UI thread; it takes no arguments and returns nothing to
    // Unity directly.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().loginWithPGSPrior();
      }
    });

  }

  // loginWithCgid
  public static void loginWithCgid(final String cgid, final String cgcode) {
    // Calls tryBindElseLoginCgid rather than a plain login, passing cgid and cgcode unchanged; the
    // two strings are final so the Runnable can capture them.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().tryBindElseLoginCgid(cgid, cgcode);
      }
    });
  }

  // loginPGSPriorWithCustomGUID
  public static void loginPGSPriorWithCustomGUID(final String guid) {
    // The guid is passed unchanged to the SDK from the UI thread.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().loginPGSPriorWithCustomGUID(guid);
      }
    });
  }

  // loginPGSWithCustomGUID
  public static void loginPGSWithCustomGUID(final String guid) {
    // Same as loginPGSPriorWithCustomGUID, but calls loginPGSWithCustomGUID.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().loginPGSWithCustomGUID(guid);
      }
    });
  }

  /**
   * Unlike the neighbouring GUID logins, this call is not posted; CGAccount is called on whatever
   * thread Unity uses.
   */
  public static void loginGuestWithCustomGUID(String guid) {
    CGAccount.getInstance().loginGuestWithCustomGUID(guid);
  }

  /**
   * Posts the request to create a new express account; no input is taken from Unity.
   */
  public static void createNewExpressAccount() {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().createNewExpressAccount();
      }
    });
  }


  //bindOrLogin
  public static void bindOrLogin(final int accountType) {
    // Uses the same integer table as login(int). For example, bindOrLogin(8) resolves to "mobile"
    // before tryBindElseLogin runs on the UI thread.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccountType unityType = CGAccountType.fromString(getAccountTypeFromInt(accountType));
        CGAccount.getInstance().tryBindElseLogin(unityType);
      }
    });
  }

  //bind
  public static void bind(final int accountType) {
    // Example: bind(12) resolves to "apple" and passes that type to CGAccount.bind.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccountType unityType = CGAccountType.fromString(getAccountTypeFromInt(accountType));
        CGAccount.getInstance().bind(unityType);
      }
    });
  }

  //bind
  public static void bind() {
    // The no-argument bind lets the SDK choose how to bind; nothing is mapped here.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().bind();
      }
    });
  }

  //是否登陆
  public static boolean isUserLoggedIn() {
    // Reads the SDK state synchronously on the calling thread and returns it to Unity directly. It
    // is one of two boolean queries here, the other being canGoogleSilentLogin.
    return CGAccount.getInstance().isUserLoggedIn();
  }

  /**
   * Posted to the UI thread; the caller gets nothing back, so any report must arrive through the
   * registered delegate.
   */
  public static void logout() {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().logout();
      }
    });
  }

  /**
   * Posts the request to open the user center; failure to open is handled by the delegate's
   * onUserCenterOpenFailed.
   */
  public static void showUserCenter() {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().showUserCenter();
      }
    });
  }

  /**
   * Not posted to the UI thread. The callback here is created for this one request. Its payload
   * matches the standing listener from setDelegate, with MESSAGE and ERROR each present only when
   * the SDK supplies them.
   */
  public static void getAccountInfo() {
    CGAccount.getInstance().getAccountInfo(new CGAccount.AccountInfoCallback() {
      @Override
      public void onAccountInfoCallback(CGAccountInfo cgAccountAgeInfo, CGError cgError) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();

          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnAccountInfoCallback");
          if (cgAccountAgeInfo != null) {
            provider.addProperty(CGWrapperUtils.MESSAGE, cgAccountAgeInfo.toJsonString());
          }
          if (cgError != null) {
            provider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnAccountAgeInfoCallback success :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnAccountAgeInfoCallback success ,but callback is null");
        }
      }
    });
  }


  /**
   * The three request*EmailVerificationCode methods differ only in the SDK call and the Unity
   * function names; fpid and codeType are passed through unchanged. Success carries no data
   * (Void), so Unity gets only the function name. Failure adds ERROR when the error is non-null.
   */
  public static void requestBindEmailVerificationCode(final String fpid, int codeType) {
    CGAccount.getInstance().requestBindEmailVerificationCode(fpid, codeType, new CGResultCallback<Void>() {
      @Override
      public void onSuccess(Void data) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestBindEmailVerificationCodeSuccess");
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestBindEmailVerificationCodeSuccess :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestBindEmailVerificationCodeSuccess success ,but callback is null");

        }
      }

      @Override
      public void onFailed(CGError cgError) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestBindEmailVerificationCodeFailed");
          if (cgError != null) {
            provider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestBindEmailVerificationCodeFailed :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestBindEmailVerificationCodeFailed ,but callback is null");

        }
      }
    });
  }

  /**
   * Login variant of the verification-code request; it sends
   * OnRequestLoginEmailVerificationCodeSuccess or OnRequestLoginEmailVerificationCodeFailed.
   */
  public static void requestLoginEmailVerificationCode(final String fpid, int codeType) {
    CGAccount.getInstance().requestLoginEmailVerificationCode(fpid, codeType, new CGResultCallback<Void>() {
      @Override
      public void onSuccess(Void data) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestLoginEmailVerificationCodeSuccess");
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestLoginEmailVerificationCodeSuccess :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestLoginEmailVerificationCodeSuccess success ,but callback is null");

        }
      }

      @Override
      public void onFailed(CGError cgError) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestLoginEmailVerificationCodeFailed");
          if (cgError != null) {
            provider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestLoginEmailVerificationCodeFailed :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestLoginEmailVerificationCodeFailed ,but callback is null");

        }
      }
    });
  }

  /**
   * Bind-or-login variant; it sends OnRequestBindOrLoginEmailVerificationCodeSuccess or
   * OnRequestBindOrLoginEmailVerificationCodeFailed.
   */
  public static void requestBindOrLoginEmailVerificationCode(final String fpid, int codeType) {
    CGAccount.getInstance().requestBindOrLoginEmailVerificationCode(fpid, codeType, new CGResultCallback<Void>() {
      @Override
      public void onSuccess(Void data) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestBindOrLoginEmailVerificationCodeSuccess");
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestBindOrLoginEmailVerificationCodeSuccess :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestBindOrLoginEmailVerificationCodeSuccess success ,but callback is null");

        }
      }

      @Override
      public void onFailed(CGError cgError) {
        if (callBack != null) {
          JsonObject provider = new JsonObject();
          provider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnRequestBindOrLoginEmailVerificationCodeFailed");
          if (cgError != null) {
            provider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnRequestBindOrLoginEmailVerificationCodeFailed :%s", provider.toString()));
          UnitSendMessage(provider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnRequestBindOrLoginEmailVerificationCodeFailed ,but callback is null");

        }
      }
    });
  }

  /**
   * Called directly, not posted. No callback is passed, so any session or error must come back
   * through the registered delegate.
   */
  public static void loginWithEmailCode(String email, String verificationCode) {
    CGAccount.getInstance().loginWithEmailCode(email, verificationCode);
  }

  /**
   * Bind counterpart of loginWithEmailCode; email and code are passed unchanged on the caller's
   * thread.
   */
  public static void bindWithEmailCode(String email, String verificationCode) {
    CGAccount.getInstance().bindWithEmailCode(email, verificationCode);
  }

  /**
   * Bind-or-login counterpart; it also runs on the caller's thread with no per-call callback.
   */
  public static void bindOrLoginWithEmailCode(String email, String verificationCode) {
    CGAccount.getInstance().bindOrLoginWithEmailCode(email, verificationCode);
  }

  /**
   * Sends the email and code for the second confirmation step of a bind-or-login; it is not
   * posted.
   */
  public static void bindOrLoginWithAgainConfirmLoginEmailCode(String email, String verificationCode) {
    CGAccount.getInstance().bindOrLoginWithAgainConfirmLoginEmailCode(email, verificationCode);
  }

  // 玩家自定义输入邮箱密码方式注册
  public static void registerWithEmail(final String email, final String password) {
    // The checks run inside the posted Runnable, before the SDK is involved. email and password
    // must be non-null, because isEmpty is called on both.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The email must be non-empty and match Android's Patterns.EMAIL_ADDRESS. The email check
        // comes first, so input that fails both checks reports EmailInvalid, not PasswordLength.
        final boolean emailValid = !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (emailValid) {
          final boolean passwordValid = !password.isEmpty() && password.length() >= 6;
          if (passwordValid) {
            CGAccount.getInstance().register(email, password);
          } else {
            delegate.onLoginError(CGError.PasswordLength);
          }
        } else {
          delegate.onLoginError(CGError.EmailInvalid);
        }
      }
    });
  }

  //登陆邮箱
  public static void loginWithEmail(final String email, final String password) {
    // Unlike registerWithEmail and bindEmail, this method does no local check. The credentials go
    // to the SDK as a map under the keys email and password with CGAccountType.Email.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Map<String, String> info = new HashMap<>();
        info.put("email", email);
        info.put("password", password);
        CGAccount.getInstance().login(CGAccountType.Email, info);
      }
    });
  }

  // 玩家自定义输入邮箱密码方式绑定邮箱
  public static void bindEmail(final String email, final String password) {
    // Same checks as registerWithEmail, but failures go to onBindAccountError. Valid credentials
    // travel as a map under email and password to bind with CGAccountType.Email.
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final boolean emailValid = !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();

        if (emailValid) {
          final boolean passwordValid = !password.isEmpty() && password.length() >= 6;
          if (passwordValid) {
            Map<String, String> info = new HashMap<>();
            info.put("email", email);
            info.put("password", password);
            CGAccount.getInstance().bind(CGAccountType.Email, info);
          } else {
            delegate.onBindAccountError(CGError.PasswordLength);
          }
        } else {
          delegate.onBindAccountError(CGError.EmailInvalid);
        }
      }
    });
  }

  public static void loginWithMobile(final String mobilePhone, final String countryCode, final String password) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Only the phone number is logged; the country code and password are not written here.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "loginWithMobile:" + mobilePhone);
        CGAccount.getInstance().loginMobile(mobilePhone, countryCode, password);
      }
    });
  }

  public static void registerMobile(final String mobile) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "registerMobile:" + mobile);
        // Unity passes the whole mobile form as one JSON string, and Gson maps it onto
        // MobileLoginBean by field name; fields absent from the JSON keep their defaults. A
        // malformed string makes fromJson throw inside the Runnable on the UI thread.
        MobileLoginBean mobileLoginBean = new Gson().fromJson(mobile, MobileLoginBean.class);
        CGAccount.getInstance().registerMobile(mobileLoginBean);

      }
    });
  }

  public static void bindMobile(final String mobile) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "bindMobile:" + mobile);
        // Same JSON-to-bean step as registerMobile, then a bind instead of a registration.
        MobileLoginBean mobileLoginBean = new Gson().fromJson(mobile, MobileLoginBean.class);
        CGAccount.getInstance().bindMobile(mobileLoginBean);
      }
    });
  }

  public static void resetMobilePassword(final String mobile) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "resetMobilePassword:" + mobile);
        // Same bean parsing; the reset outcome is reported to Unity by
        // onResetMobilePasswordSuccess or onResetMobilePasswordError.
        MobileLoginBean mobileLoginBean = new Gson().fromJson(mobile, MobileLoginBean.class);
        CGAccount.getInstance().resetMobilePassword(mobileLoginBean);
      }
    });
  }

  public static void countryCallingCode() {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Takes no input; the calling-code list reaches Unity through onCountryCallingCodeSuccess
        // as a string-encoded array.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG, "countryCallingCode");

        CGAccount.getInstance().countryCallingCode();
      }
    });

  }

  public static void sendSmsCode(final String mobilePhone, final String countryCode, final String verificationType) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // verificationType is a string passed unchanged to the SDK; only the phone number is
        // logged.
        LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
            "sendSmsCode:" + mobilePhone);
        CGAccount.getInstance().sendSmsCode(mobilePhone, countryCode, verificationType);
      }
    });
  }

  public static void resetPassword(final String email) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // No local check is made on the email here, unlike the email register and bind paths.
        CGAccount.getInstance().resetPassword(email);
      }
    });
  }


  /**
   * The Unity string becomes a VipMallAuthorization through its fromString and is handed to the
   * SDK on the caller's thread.
   */
  public static void authorizeVipMallUser(String verificationCode) {
    VipMallAuthorization authorization = VipMallAuthorization.fromString(verificationCode);
    CGAccount.getInstance().authorizeVipMallUser(authorization);
  }

  /**
   * The int goes through CGAccountType.fromAccountTypeInt, so its numbering is decided by
   * CGAccountType, not by getAccountTypeFromInt. The per-call SessionCallback reuses the names
   * OnLoginSuccess and OnLoginError, so Unity handles token logins with the same handlers as
   * delegate logins.
   */
  public static void loginWithToken(String token, final int accountType) {
    CGAccountType loginAccountType = CGAccountType.fromAccountTypeInt(accountType);
    CGAccount.getInstance().loginWithToken(token, loginAccountType, new SessionCallback() {
      @Override
      public void onSuccess(CGSessionBase session) {
        if (callBack != null) {
          JsonObject statusProvider = new JsonObject();
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginSuccess");
          statusProvider.addProperty(CGWrapperUtils.SESSION, session.toJsonString());
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("CGLoginWithTokenCallback success :%s", statusProvider));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnLoginWithTokenSuccess，callback 为空");

        }
      }

      @Override
      public void onFailed(CGError cgError) {
        if (callBack != null) {
          JsonObject statusProvider = new JsonObject();
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnLoginError");
          statusProvider.addProperty(CGWrapperUtils.ERROR, cgError.toJsonString());
          LogUtil
              .terminal(LogUtil.LogType.d, null, LOG_TAG, String.format("CGLoginWithTokenCallback error :%s", statusProvider));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnLoginWithTokenFailed，callback 为空");

        }
      }
    });
  }

  /**
   * Not posted. A single name, ClearLoginStatusAllDevicesCallback, covers both outcomes, and the
   * ERROR key is present only when the SDK reports an error.
   */
  public static void showClearLoginStatusAllDevices() {
    LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
        String.format("showClearLoginStatusAllDevices start call "));
    CGAccount.getInstance().showClearLoginStatusAllDevices(new CGAccount.ClearLoginStatusAllDevicesCallback() {
      @Override
      public void onResult(CGError error) {
        if (callBack != null) {
          JsonObject statusProvider = new JsonObject();
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "ClearLoginStatusAllDevicesCallback");
          if (error != null) {
            statusProvider.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("ClearLoginStatusAllDevicesCallback success :%s", statusProvider.toString()));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "ClearLoginStatusAllDevicesCallback success ,but callback is null");

        }
      }
    });
  }

  /**
   * continuous is passed unchanged to confirmLogin on the UI thread.
   */
  public static void AgainConfirmLogin(final boolean continuous) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccount.getInstance().confirmLogin(continuous);
      }
    });

  }

  /**
   * Email variant of the confirmation answer; unlike AgainConfirmLogin it runs on the caller's
   * thread.
   */
  public static void emailAgainConfirmLogin(final boolean continuous) {
    CGAccount.getInstance().emailAgainConfirmLogin(continuous);
  }

  /**
   * Maps the Unity code the same way as bindOrLogin; for example 13 resolves to "twitter" before
   * bindOrLoginWithConfirm runs.
   */
  public static void BindOrLoginWithAgainConfirmLogin(final int accountType) {
    CGMainThreadUtils.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        CGAccountType unityType = CGAccountType.fromString(getAccountTypeFromInt(accountType));
        CGAccount.getInstance().bindOrLoginWithConfirm(unityType);
      }
    });

  }

  // getter function ---------------------------------------------------------------------------

  public static void getBindSocialInfo() {
    // Always passes true and returns nothing. The delegate's onBindSocialInfo is the handler that
    // reports social bind info to Unity.
    CGAccount.getInstance().bindSocialInfo(true);
  }

  public static void verifyLoginAccountSocialBinding(int i) {
    // The code is mapped on the caller's thread, for example 17 gives "googlepgs". Success sends
    // the SDK's org.json object as a string under MESSAGE when non-null, and failure sends ERROR
    // when non-null.
    CGAccountType unityType = CGAccountType.fromString(getAccountTypeFromInt(i));
    CGAccount.getInstance().verifyLoginAccountSocialBinding(unityType, new CGCallback() {

      @Override
      public void onError(CGError error) {
        if (callBack != null) {
          JsonObject statusProvider = new JsonObject();
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnVerifyLoginAccountSocialBindingFailed");
          if (error != null) {
            statusProvider.addProperty(CGWrapperUtils.ERROR, error.toJsonString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnVerifyLoginAccountSocialBindingFailed :%s", statusProvider.toString()));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnVerifyLoginAccountSocialBindingFailed ,but callback is null");

        }
      }

      @Override
      public void onSuccess(JSONObject json) {
        if (callBack != null) {
          JsonObject statusProvider = new JsonObject();
          statusProvider.addProperty(CGWrapperUtils.CALLBACK_FUNCTION_NAME, "OnVerifyLoginAccountSocialBindingSuccess");
          if (json != null) {
            statusProvider.addProperty(CGWrapperUtils.MESSAGE, json.toString());
          }
          LogUtil.terminal(LogUtil.LogType.d, null, LOG_TAG,
              String.format("OnVerifyLoginAccountSocialBindingSuccess :%s", statusProvider.toString()));
          UnitSendMessage(statusProvider.toString());
        } else {
          LogUtil
              .terminal(LogUtil.LogType.e, null, LOG_TAG, "OnVerifyLoginAccountSocialBindingSuccess ,but callback is null");

        }
      }
    });
  }

  /**
   * The Google Play Games helper is reached by reflection through its class name, so this class
   * has no compile-time link to it. When invokeStaticMethod yields null, the result stays false.
   */
  public static boolean canGoogleSilentLogin() {
    boolean canRefreshToken = false;
    Object googleHelperObj = ReflectionUtils
        .invokeStaticMethod("com.caltanix.sdk.social.googlepgs.CGGooglepgsHelper", "getInstance",
            null);

    if (googleHelperObj != null) {
      try {
        // If the reflective call returns null, the cast and unboxing throw a NullPointerException.
        // That exception, like any other here, is printed and swallowed, so the method returns
        // false.
        canRefreshToken = (Boolean) ReflectionUtils
            .invokeInstanceMethod(googleHelperObj, "canGoogleSilentLogin", new Class[]{});
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return canRefreshToken;
  }
}
