/*
 * Connects the SDK's advertising layer to the Google Mobile Ads SDK through one eagerly created
 * singleton that holds all AdMob configuration and state. initialize copies optional keys from a
 * JSON config into fields, then hands initializeMobileAdsSdk to a CPU thread pool; that method
 * registers test devices, starts MobileAds, and in the completion callback sets moduleInitialized
 * and notifies the delegate. loadAd, showAd and isAdLoaded forward to the AdOperations the caller
 * passes in, but only once moduleInitialized is true. preloadAd, showPreAd and hasPreAdLoaded look
 * up a handler for the ad duty through getPreAdFunction, which returns one only for reward ads.
 * Revenue reports convert micro-units into currency units before sending them to BI or TGA, and
 * useOpenAd saves the app-open choice in a map stored in a private file named after the package.
 */
package com.caltanix.sdk.advertising.admob;

import decoder.strings.StringTable;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.advertising.AdOperations;
import com.caltanix.sdk.advertising.BaseAdvertisingHelper;
import com.caltanix.sdk.advertising.CGAdDelegate;
import com.caltanix.sdk.advertising.CGAdInfo;
import com.caltanix.sdk.advertising.CGAdRevenueData;
import com.caltanix.sdk.advertising.CGAdvertising;
import com.caltanix.sdk.advertising.CGPreLoadAdDelegate;
import com.caltanix.sdk.advertising.PreAdOperations;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.typecollection.BiSingleEventName;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.bean.CGBaseLogBean;
import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;
import com.caltanix.sdk.utils.ObjectStorageUtils;
import com.caltanix.sdk.utils.ThreadPool.ThreadPoolUtils;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * moduleInitialized is inherited from BaseAdvertisingHelper. Because every caller goes through the
 * single instance, the fields below are shared process-wide, and the pool thread and the Mobile
 * Ads callback write them as well as callers.
 */
public class CGAdmobHelper extends BaseAdvertisingHelper {
  /**
   * Set by onUserLogin. showPreAd reads the login state from ContextConstantUtils.getUserId, not
   * from this field.
   */
  public String mUid = null;
  
  /**
   * Assigned in the static block below. Used as the tag on every log here and, when
   * enable_rum_report is false, as the key added to the RUM blacklist.
   */
  public static final String LOG_TAG;
  
  /**
   * Stays null until setDelegate runs or the init callback falls back to CGAdvertising's delegate,
   * so each use here checks it for null first.
   */
  private CGAdDelegate mDelegate = null;
  private CGPreLoadAdDelegate preLoadAdDelegate = null;
  
  public static final String AD_CONFIG_SUFFIX = "_cg_ad_config";
  private static final String IS_SEND_REVENUE_TO_BI = "is_send_revenue_to_bi";
  private static final String REWARD_AD_TEST_DEVICE_LIST = "ad_test_device_list";
  /**
   * Defaults to false and changes only if the config JSON contains is_send_revenue_to_bi.
   */
  private boolean isSendDataToBi = false;
  private static final String NETWORK_TAG = "network";
  private static final String DEBUG = "debug";
  private boolean isDebug = false;
  /**
   * Both arrays stay null unless initialize finds their keys. A null or empty test-device list
   * skips test-device setup.
   */
  private JSONArray mNetworkName = null;
  private JSONArray deviceTestlist = null;
  /**
   * With the values shown, this formats to "8.5.6.0.0" and is logged with every initialize call.
   */
  private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", Integer.valueOf(0));
  
  static {
    LOG_TAG = "CGAdmobHelper";
  }
  
  /**
   * Created when the class loads, so getInstance never returns null and needs no locking.
   */
  private static final CGAdmobHelper instance = new CGAdmobHelper();
  
  public static CGAdmobHelper getInstance() {
    return instance;
  }
  
  /**
   * 根据广告的类型获得相应的功能模块
   *
   * @param adType
   * @return
   */
  private PreAdOperations getPreAdFunction(CGAdvertising.CGAdvertisingDuty adType) {
    // Only RewardAd has a preload handler. Every other duty gets null, which preloadAd and
    // showPreAd report as AdUnsupportedAdType and hasPreAdLoaded treats as false.
    if (CGAdvertising.CGAdvertisingDuty.RewardAd.equals(adType)) {
      return AdmobRewardFunction.getInstance();
    }
    return null;
  }
  
  /**
   * 获得管理tga上报的网络
   *
   * @param responseInfo
   * @return
   */
  private String getTgaNetworkName(ResponseInfo responseInfo) {
    // A null response yields "" rather than null, so the revenue builder always receives a string.
    if (responseInfo == null) {
      return "";
    }
    // The mediation adapter class name is lowercased, so "AbcAdapter" becomes "abcadapter". A null
    // or empty name also falls back to "".
    String networkName = responseInfo.getMediationAdapterClassName();
    return !TextUtils.isEmpty(networkName) ? networkName.toLowerCase() : "";
  }
  
  /**
   * Initialize the Mobile Ads SDK on a background thread.
   * <p>
   * 1.enable test devices.
   * 2.initialize the Google Mobile Ads SDK.
   */
  private void initializeMobileAdsSdk() {
    // Runs on a pool thread, not the caller's thread, and the thread name is logged to show where.
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs("CGAdmobHelper initializeMobileAdsSdk" + Thread.currentThread().getName())
        .build());
    
    // The current activity may be null here. It is passed unchanged to MobileAds.initialize.
    final Activity activity = ContextConstantUtils.getCurrentActivity();
    
    // The request configuration is set before MobileAds.initialize is called, so the test IDs are
    // in place before any ad request this helper triggers.
    if (deviceTestlist != null && deviceTestlist.length() > 0) {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper add test device list:%s", deviceTestlist.toString()))
          .build());
      // Configure test devices.
      List<String> testDeviceIds = new ArrayList<>();
      for (int i = 0; i < deviceTestlist.length(); i++) {
        // An entry that cannot be read is logged and skipped, and the loop continues, so one bad
        // element does not drop the others.
        try {
          testDeviceIds.add(deviceTestlist.getString(i));
        } catch (JSONException e) {
          e.printStackTrace();
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
              .logLevel(CGLog.LogLevel.e)
              .logType(CGLog.LogType.rum)
              .logs(String.format("CGAdmobHelper add test device error:%s", e.getMessage()))
              .build());
        }
      }
      RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
      MobileAds.setRequestConfiguration(configuration);
    }
    
    // The callback fires later, off this thread. Until it does, moduleInitialized stays false and
    // the guarded methods only log.
    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "onInitializationComplete", "ad-initialize-success", "CGAdmobHelper init success");
        
        // Each adapter becomes one JSON object. If an adapter's status is null, its object holds
        // only adapter_name.
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        Set<String> keys = statusMap.keySet();
        JsonArray adapterList = new JsonArray();
        for (String adapter : keys) {
          AdapterStatus status = statusMap.get(adapter);
          JsonObject map = new JsonObject();
          map.addProperty("adapter_name", adapter);
          if (status != null) {
            map.addProperty("status", status.getInitializationState().name());
            map.addProperty("description", status.getDescription());
          }
          adapterList.add(map);
        }
        if (!TextUtils.isEmpty(adapterList.toString())) {
          LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
              .logType(CGLog.LogType.rum)
              .logLevel(CGLog.LogLevel.e)
              .eTag("advert-init-adapter-status")
              .currentState("success")
              .logs(LogUtil.getJsonFormate(adapterList.toString(), "ad adapter:"))
              .build());
        }
        
        // Set before the delegate is notified, so a delegate that calls loadAd or showAd from
        // onAdvertisingInited passes the moduleInitialized guard.
        CGAdmobHelper.this.moduleInitialized = true;
        // Restores the app-open choice stored by useOpenAd, then loads and shows that ad.
        AdmobOpenFunction.getInstance();
        // If no delegate was set on this helper, it uses the delegate registered on CGAdvertising
        // and keeps it for later callbacks.
        if (mDelegate == null) {
          mDelegate = CGAdvertising.getInstance().getDelegate();
        }
        if (mDelegate != null) {
          mDelegate.onAdvertisingInited(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).build());
        }
      }
    });
  }
  
  /**
   * 获得admob 广告回调代理
   *
   */
  @Override
  public CGAdDelegate getDelegate() {
    return mDelegate;
  }
  
  /**
   * 安装包的平台参数
   *
   * @return
   */
  public JSONArray getNetworkName() {
    return mNetworkName;
  }
  
  /**
   * 广告预加载代理
   *
   * @return
   */
  public CGPreLoadAdDelegate getPreLoadAdDelegate() {
    return preLoadAdDelegate;
  }
  
  /**
   * 判断是否有广告能展示
   *
   * @param adType
   * @param adUnitId
   * @return
   */
  @Override
  public boolean hasPreAdLoaded(CGAdvertising.CGAdvertisingDuty adType, String adUnitId) {
    PreAdOperations preAdFunction = getPreAdFunction(adType);
    if (preAdFunction != null) {
      return preAdFunction.hasPreAdLoaded(adUnitId);
    }
    return false;
  }
  
  /**
   * @param jsonObject SDK 初始化
   */
  @Override
  public void initialize(JSONObject jsonObject) throws Exception {
    // On a repeat call, the delegate is told again that init finished, and the method returns
    // without re-reading the config or restarting the SDK.
    if (isModuleInitialized()) {
      if (mDelegate != null) {
        mDelegate.onAdvertisingInited(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).build());
      }
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs("admob already initialized")
          .build());
      return;
    }
  
    CGAdvertising.getInstance().reportLifeCycleLog(LOG_TAG, "", "initialize", "ad-initialize", String.format("adPlatformType: Admob,Version:%s", SUB_MODULE_VERSION));
    
    // Each key is optional, and a missing key keeps the current field value. A value of the wrong
    // type makes getBoolean or getJSONArray throw JSONException out of this method; fields read
    // before that stay set, and the SDK is never started.
    if (jsonObject.has(IS_SEND_REVENUE_TO_BI)) {
      isSendDataToBi = jsonObject.getBoolean(IS_SEND_REVENUE_TO_BI);
    }
    
    // Only an explicit false adds LOG_TAG to the RUM blacklist. A true value or a missing key
    // leaves RUM reporting unchanged.
    if (jsonObject.has("enable_rum_report")) {
      if (!jsonObject.getBoolean("enable_rum_report")) {
        // 不开启 Rum 上报，需要加入黑名单
        LogUtil.setRumBlackListKey(LOG_TAG);
      }
    }
    
    if (jsonObject.has(REWARD_AD_TEST_DEVICE_LIST)) {
      deviceTestlist = jsonObject.getJSONArray(REWARD_AD_TEST_DEVICE_LIST);
    }
    
    if (jsonObject.has(NETWORK_TAG)) {
      mNetworkName = jsonObject.getJSONArray(NETWORK_TAG);
    }
    
    if (jsonObject.has(DEBUG)) {
      isDebug = jsonObject.getBoolean(DEBUG);
    }
    
    //Multithread with background tasks
    ThreadPoolUtils.getPoolProxy(ThreadPoolUtils.PoolType.Cpu).submit(new Runnable() {
      @Override
      public void run() {
        initializeMobileAdsSdk();
      }
    });
  }
  
  /**
   * 判断广告是否被加载
   *
   * @param adOperations
   * @param adUnitId
   * @return
   */
  @Override
  @ApiAnnotation(clazz = "CGAdmobHelper")
  public boolean isAdLoaded(AdOperations adOperations, String adUnitId) {
    // Before init completes this returns false, whether or not the unit has an ad.
    if (moduleInitialized) {
      return adOperations.isAdLoaded(adUnitId);
    } else {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logs(StringTable.getString(580))
          .build());
      return false;
    }
  }
  
  /**
   * 判断广告模块是否初始化
   *
   */
  @Override
  public boolean isModuleInitialized() {
    return moduleInitialized;
  }
  
  /**
   * 获得是否发送广告收入到 bi
   *
   * @return
   */
  public boolean isSendDataToBi() {
    return isSendDataToBi;
  }
  
  /**
   * 用户是否需要登陆
   *
   */
  @Override
  public boolean isUserLoginRequired() {
    // Always false, so the advertising layer does not need a login before this platform works.
    // showPreAd still requires a user id.
    return false;
  }
  
  /**
   * 加载广告
   *
   * @param adOperations
   * @param adUnitId
   */
  @Override
  @ApiAnnotation(clazz = "CGAdmobHelper")
  public void loadAd(AdOperations adOperations, String adUnitId) {
    if (moduleInitialized) {
      adOperations.loadAd(adUnitId);
    } else {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logs("CGAdmobHelper hasn't init!!!")
          .build());
    }
  }
  
  /**
   * 用户登陆成功执行的操作
   *
   */
  @Override
  public void onUserLogin(String uid) {
    mUid = uid;
  }
  
  /**
   * admob 后台监测
   */
  public void openAdmobTestSuite() {
    // The ad inspector is opened from a task posted to the main looper, so this method can be
    // called from any thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        MobileAds.openAdInspector(ContextConstantUtils.getActiveContext(), new OnAdInspectorClosedListener() {
          @Override
          public void onAdInspectorClosed(AdInspectorError adInspectorError) {
            // The close listener acts only on an error. A normal close, with a null error, does
            // nothing.
            if (adInspectorError != null) {
              LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
                  .logLevel(CGLog.LogLevel.e)
                  .logType(CGLog.LogType.rum)
                  .errorCode(adInspectorError.getCode())
                  .logs(String.format("external：CGAdmobHelper openAdmobTestSuite fail:%s", adInspectorError.toString()))
                  .build());
            }
          }
        });
      }
    });
  }
  
  /**
   * 预加载广告
   *
   * @param adType
   * @param adUnitId
   * @param maxPoolSize
   */
  @Override
  public void preloadAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitId, int maxPoolSize) {
    // Checks run in a fixed order: supported duty, then a non-empty unit id, then a positive pool
    // size. The first check that fails is logged, goes to preLoadAdDelegate if one is set, and
    // returns. For example, a reward duty with unit "u1" and maxPoolSize 0 gets
    // AdPreloadBufferSizeUnset.
    PreAdOperations preAdFunction = getPreAdFunction(adType);
    if (preAdFunction == null) {
      CGError error = CGError.AdUnsupportedAdType;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      if (preLoadAdDelegate != null) {
        preLoadAdDelegate.onAdFailedToPreload(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    if (TextUtils.isEmpty(adUnitId)) {
      CGError error = CGError.AdPreloadUnitIdEmpty;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      
      if (preLoadAdDelegate != null) {
        preLoadAdDelegate.onAdFailedToPreload(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    if (maxPoolSize <= 0) {
      CGError error = CGError.AdPreloadBufferSizeUnset;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      if (preLoadAdDelegate != null) {
        preLoadAdDelegate.onAdFailedToPreload(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    preAdFunction.preloadAd(adUnitId, maxPoolSize);
  }
  
  /**
   * 发送广告收入数据给 BI
   *
   * @param adFormat 广告类型
   * @param adValue 广告收益
   * @param network 广告平台
   */
  public String sendDataToBi(String adFormat, AdValue adValue, String network) {
    // Converts micro-units to currency units: 1,500,000 micros becomes 1.5.
    double revenue = ((double) adValue.getValueMicros() / 1000000d);
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
        .logType(CGLog.LogType.rum)
        .logLevel(CGLog.LogLevel.m)
        .eTag("advert-earned")
        .logs(String
            .format("Paid event of value %s AdUnit_format %s ad_source %s, in currency %s of precision %s%n from ad network %s.",
                revenue, adFormat, "admob", adValue.getCurrencyCode(), adValue
                    .getPrecisionType(), network))
        .build());
    // A new id is made on every call and returned even when the BI report is off, so the caller
    // always gets an id it can use to match this payment in other reports.
    String id = DeviceUtils.createUuid();
    // The BI event is sent only when is_send_revenue_to_bi was true in the config. The log line
    // above is written either way.
    if (isSendDataToBi()) {
      HashMap<String, Object> params = new HashMap<>();
      params.put("AdUnit_format", adFormat);
      params.put("publisher_revenue", revenue);
      params.put("id", id);
      params.put("currency", adValue.getCurrencyCode());
      params.put("network_name", network);
      params.put("ad_source", "admob");
      CGBi.getInstance().sdkSingleEventReport(BiSingleEventName.ad_revdata, params);
    }
    return id;
  }
  
  /**
   * 上报广告收益至tga
   *
   * @param adFormat
   * @param adUnitId
   * @param requestId
   * @param adValue
   * @param responseInfo
   */
  public void sendDataToTGA(String adFormat, String adUnitId, String requestId, AdValue adValue, ResponseInfo responseInfo) {
    // Uses the same micro conversion as sendDataToBi. The network name comes from
    // getTgaNetworkName, so a null ResponseInfo gives an empty network.
    double revenue = ((double) adValue.getValueMicros() / 1000000d);
    CGAdRevenueData adRevenueData = CGAdRevenueData.builder()
        .adFormat(adFormat)
        .revenue(revenue)
        .adUnitId(adUnitId)
        .currency(adValue.getCurrencyCode())
        .networkName(getTgaNetworkName(responseInfo))
        .adPlatform("admob")
        .adSdkVersion(String.valueOf(MobileAds.getVersion()))
        .requestId(requestId)
        .build();
    CGAdvertising.getInstance().sendDataToTGA(adRevenueData);
  }
  
  /**
   * 设置admob 广告代理
   *
   * @param adDelegate
   */
  @Override
  public void setDelegate(CGAdDelegate adDelegate) {
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
        .logType(CGLog.LogType.rum)
        .logLevel(CGLog.LogLevel.m)
        .eTag("ad-set-delegate")
        .logs("admob advertising setDelegate success")
        .build());
    
    // A delegate set after init finished is told at once, so it does not miss onAdvertisingInited.
    // Passing null just clears the stored delegate.
    if (adDelegate != null) {
      if (isModuleInitialized()) {
        adDelegate.onAdvertisingInited(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).build());
      }
    }
    this.mDelegate = adDelegate;
  }
  
  /**
   * 设置admob 预加载广告代理
   *
   * @param delegate
   */
  @Override
  public void setPreLoadAdDelegate(CGPreLoadAdDelegate delegate) {
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
        .logType(CGLog.LogType.rum)
        .logLevel(CGLog.LogLevel.d)
        .eTag("ad-set-setPreLoadAdDelegate")
        .logs("admob advertising setPreLoadAdDelegate success")
        .build());
    // No state check is done, so the preload delegate can be set before or after init. preloadAd
    // reads it at the moment it reports a failure.
    this.preLoadAdDelegate = delegate;
  }
  
  /**
   * 广告展示
   *
   * @param adOperations
   * @param adUnitId
   */
  @Override
  @ApiAnnotation(clazz = "CGAdmobHelper")
  public void showAd(AdOperations adOperations, String adUnitId) {
    if (moduleInitialized) {
      adOperations.showAd(adUnitId);
    } else {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logs("CGAdmobHelper hasn't init!!!")
          .build());
    }
  }
  
  /**
   * 显示预加载的广告
   *
   * @param adType
   * @param adUnitId
   */
  @Override
  public void showPreAd(CGAdvertising.CGAdvertisingDuty adType, String adUnitId) {
    // Failures here go to mDelegate.onAdFailedToShow, not to the preload delegate. The order is
    // duty, then unit id, then user id.
    PreAdOperations preAdFunction = getPreAdFunction(adType);
    if (preAdFunction == null) {
      CGError error = CGError.AdUnsupportedAdType;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      if (mDelegate != null) {
        mDelegate.onAdFailedToShow(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    if (TextUtils.isEmpty(adUnitId)) {
      CGError error = CGError.AdPreloadUnitIdEmpty;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      if (mDelegate != null) {
        mDelegate.onAdFailedToShow(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    
    // A logged-in user id is required before a preloaded ad is shown. An empty or null id reports
    // AdmobShowAdFailNotLogin and shows nothing.
    if (TextUtils.isEmpty(ContextConstantUtils.getUserId())) {
      CGError error = CGError.AdmobShowAdFailNotLogin;
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.e)
          .logType(CGLog.LogType.rum)
          .logs(String.format("CGAdmobHelper preloadAd fail:%s", error.toJsonString()))
          .build());
      
      if (mDelegate != null) {
        mDelegate.onAdFailedToShow(CGAdInfo.builder().advertisingType(CGAdvertising.CGAdvertisingType.AdmobAd).advertisingDuty(adType).adUnitId(adUnitId).build(), error);
      }
      return;
    }
    preAdFunction.showPreAd(adUnitId);
  }
  
  /**
   * @param state true 开启开屏广告，false 关闭开屏广告
   * @param adUnitId 开屏广告位 id
   */
  public void useOpenAd(boolean state, String adUnitId) {
    // Before init, the request is logged and dropped, and nothing is written to the file.
    if (!moduleInitialized) {
      LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
          .logLevel(CGLog.LogLevel.d)
          .logs("CGAdmobHelper hasn't init!!!")
          .build());
      return;
    }
    LogUtil.terminal(new CGNormalReportLog.Builder(LOG_TAG, CGBaseLogBean.ADVERTISING_MODULE)
        .logLevel(CGLog.LogLevel.d)
        .logs(String.format("useOpenAd: state: %s, id: %s", state, adUnitId))
        .build());
    
    Context currentContext = ContextConstantUtils.getActiveContext();
    // With no active context, the method returns silently and nothing is saved.
    if (currentContext == null) {
      return;
    }
    
    // The name is the package plus the suffix: "com.example.app" becomes
    // "com.example.app_cg_ad_config", a file in the app's private files directory
    // (getFileStreamPath).
    String filePath = currentContext.getPackageName() + AD_CONFIG_SUFFIX;
    
    // The existing map is read first so that keys not touched here are kept. A missing file, or a
    // read that throws IOException or ClassNotFoundException, leaves output null, and the next
    // step starts a new map.
    Map<String, Object> output = null;
    if (currentContext.getFileStreamPath(filePath).exists()) {
      try {
        output = (HashMap<String, Object>) ObjectStorageUtils.readState(currentContext, filePath);
      } catch (IOException | ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
    
    if (output == null) {
      output = new HashMap<>();
    }
    
    // Turning the ad off sets only isOpen to false. Any adUnitId saved earlier stays in the map.
    output.put("isOpen", state);
    if (state) {
      output.put("adUnitId", adUnitId);
    }
    
    try {
      // A failed write is printed and swallowed, so the caller gets no signal and the previous
      // file contents may remain.
      ObjectStorageUtils.writeState(output, currentContext, filePath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
