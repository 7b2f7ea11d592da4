/*
 * Connects a game to Google Play Billing and to a payment server that checks each purchase before
 * it is consumed or acknowledged. initialize reads the module config. startHelper then checks the
 * delegate, product list, network, login and Play services, and builds the BillingClient, whose
 * setup result arrives in mBillingListener and starts the in-app and subscription detail queries.
 * buy validates the request, saves the game's cargo in a database row and uploads it;
 * launchPurchase then opens the purchase flow, and onPurchasesUpdated links each result to its row
 * by provider order id or SKU and passes it to sendRequest. sendRequest posts the signed purchase
 * with its price and cargo, and on success consumePurchase consumes or acknowledges it and tells
 * the game; the static client, the SKU map and the cargo rows are shared by every step, so
 * startHelper must succeed before buy.
 */
package com.caltanix.sdk.payment.googleiab;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.caltanix.sdk.CGDataControl;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.db.CGDBInstance;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.dynamicproxy.ApiAnnotation;
import com.caltanix.sdk.internal.CGJsonRequest;
import com.caltanix.sdk.internal.UserInfo;
import com.caltanix.sdk.payment.BasePaymentHelper;
import com.caltanix.sdk.payment.CGPayment;
import com.caltanix.sdk.payment.webpaycashier.CGWebPayCashier;
import com.caltanix.sdk.rum.CGRum;
import com.caltanix.sdk.utils.DeviceUtils;
import com.caltanix.sdk.utils.EncryptionUtils;
import com.caltanix.sdk.utils.LogUtil;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.NetworkUtils;
import com.caltanix.sdk.utils.ReflectionUtils;
import com.caltanix.sdk.utils.RuntimeConstantsUtils;
import com.caltanix.sdk.utils.SystemUtil;
import com.caltanix.sdk.utils.VerificationTool.VerificationUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is also the BillingClient's purchase listener: every purchase-flow result,
 * whether from this run's buy() or not, arrives in onPurchasesUpdated. The instance is built
 * eagerly in the static block, so getInstance never returns null.
 */
public class CGGoogleiabHelper extends BasePaymentHelper implements PurchasesUpdatedListener {
    /**
     * Attempt limit for sendRequest. Calls with a stored count of 0, 1 and 2 each send a request;
     * the call that finds a count of 3 stops, reports FailedToConnectPaymentServer and clears the
     * count. So a purchase gets at most three server requests per round.
     */
    private static final int RESEND_TIME = 3;
    private String mPaymentAppId;
    /**
     * Static, so the one client is shared by the helper and every callback thread.
     * createBillingClient replaces it, connectedGoogleService rebuilds it when it is null, and
     * onDestroy sets it to null after ending the connection.
     */
    private static BillingClient billingClient;
    /**
     * Set to true only when setup answers OK. canMakePurchases returns it, buy refuses while it is
     * false, and onDestroy clears it.
     */
    private boolean mHelperStarted;
    /**
     * SKU details keyed by product id, filled by both the in-app and the subscription query. buy
     * requires the product to be here, sendRequest takes the price from here, and consumePurchase
     * reads the product type from here.
     */
    private HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * Purchases handed over by onPurchasesUpdated, keyed by purchase token; an entry is removed
     * once its consume or acknowledge succeeds.
     */
    private HashMap<String, Purchase> mPurchaseingList;
    private String mPaymentServerUrl;
    private String mGooglePublisher;
    /**
     * Server id copied into each cargo row this helper writes. sendRequest uses it as the
     * appservid fallback when a row has no server id.
     */
    private String mRequestServerId = null;
    /**
     * JSON list of owned orders that onCheckOnGoingSubscriptOrders reports: acknowledged
     * subscriptions and acknowledged non-consumable in-app items. It is reset to null for each
     * check and created lazily by whichever query thread gets there first.
     */
    private JSONArray onGoingOrders = null;
    private CGPayment.PaymentDelegate mDelegate;
    /** The payment module whose delegate and callbacks the helper reports through. */
    CGPayment mCGPayment = CGPayment.getInstance();
    /** The provider order id the payment server gave the last buy(). */
    static String providerId = null;
    private static final CGGoogleiabHelper instance;
    private String mBuyProductid = null;
    /**
     * Cargo of the last buy() that passed its checks. It is static, so it is the fallback for any
     * purchase whose database row has no cargo, and it is the cargo named in cancel and failure
     * reports.
     */
    private static String throughCargo = null;
    private String mUid = null;
    /**
     * Facebook test white list, kept as the JSON array's text. isSendFbPurchaseLog searches this
     * text for the quoted uid.
     */
    private String mFbLogPurchaseTestList = null;
    private boolean mIsTryingStartGoogleService = false;
    private boolean mIsFacebookPurchase = false;
    /**
     * Counter for the game's check of ongoing orders. onCheckOnGoingSubscriptOrders starts it at 0
     * when both types are queried and at 1 when only subscriptions are. A query thread reports
     * only when its getAndIncrement returns more than 0.
     */
    private AtomicInteger mAtomicInteger;
    /**
     * Starts true and becomes false when a details response's first SKU is priced in a currency
     * outside the white list; buy then refuses every purchase with
     * UnsuccessfulPaymentCurrencyUnAvailable.
     */
    private boolean mIsInValideCount = true;
    /**
     * Counts the detail queries that answer OK in the current round. The second one reports
     * initialization success and puts a fresh counter in its place.
     */
    private AtomicInteger mAtomicIntegerInit = new AtomicInteger(0);
    /**
     * Product ids from startHelper. Both detail queries use them, and reportUnfetchedProducts
     * compares them with what the store returned.
     */
    private List<String> mProductIdsFormGame = null;
    private List<String> mNonConsumpProductIdsFormGame = null;
    ArrayList<String> mCurrencyWhiteList = null;
    /**
     * Entries of the form uid=productId, read from test_nonconsume_cannel. For the listed user, a
     * product that is otherwise non-consumable gets consumed.
     */
    ArrayList<String> mTestNonConsumeCannelList = null;
    /**
     * Original JSON of every SKU returned by both queries. It is reset when a round of queries
     * starts and is sent to the game as the onInitializeSuccess payload.
     */
    private JSONArray mProductIds = null;
    private static final String LOG_TAG = CGGoogleiabHelper.class.getSimpleName();
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0",0);
    private static CGLogUtil mLogUtil = new CGLogUtil("payment",LOG_TAG);

    // Send attempts per purchase; after RESEND_TIME attempts the error is reported to the game.
    HashMap<Purchase, Integer> mResendCounter = new HashMap<>();
    /** Amount and currency the game supplied with a purchase (paymentServerApi), by purchase token. */
    private final HashMap<String, GooglePlayIAPData> mSuppliedPayData = new HashMap<>();

    /**
     * Receives the result of startConnection. When setup is OK it starts the detail queries
     * (requestSKUDetails only spawns a thread) and then marks the helper started. Any other code
     * is turned into a CGError on the UI thread and reported as an initialization error.
     */
    private BillingClientStateListener mBillingListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(final BillingResult billingResult) {

            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK ) {
                requestSKUDetails();
                mHelperStarted = true;
            } else {
                // Handle the error.
                ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = String.format("google service connection failed:%s (%d)",billingResult.getDebugMessage(),responseCode);
                        // Fallback for response codes not listed below: an unknown error whose
                        // text carries the debug message and the numeric code.
                        CGError connectIab = CGError.createUnKnowError(CGError.ErrorUnspecific.getErrCode(), message);
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                                connectIab  = CGError.GoogleBillingServiceTimeOut;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                connectIab = CGError.GoogleServiceUnavailableToPurchase;
                                break;
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                connectIab = CGError.GoogleBillingUnavailableOnDevice;
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                connectIab = CGError.GoogleBillingServiceDisConnect;
                                break;

                        }
                        // The formatted message with debug text and code is attached to whichever
                        // error was chosen, including the four fixed errors.
                        connectIab.setExtra(message);
                        logDetailHint(responseCode);
                        // mProductIdsFormGame is set by startHelper before any client exists, so
                        // it is non-null by the time a setup result arrives.
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onBillingSetupFinished").eTag("payment-system-callback-init").eventParams(mProductIdsFormGame.toString()).currentState("fail").errorCode(connectIab.getErrCode()).logs(connectIab.toJsonString()).build());
                        VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+connectIab.toJsonString(),0);
                        mDelegate.onInitializeError(connectIab);
                    }
                });

            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            CGError connectIab = CGError.GoogleBillingServiceDisConnect;
            mDelegate.onInitializeError(connectIab);
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+connectIab.toJsonString(),0);
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("onBillingServiceDisconnected")
                    .eTag("payment-system-callback-init")
                    .currentState("fail")
                    .errorCode(connectIab.getErrCode())
                    .logs(connectIab.toJsonString())
                    .build());
        }
    };
    static {
        instance = new CGGoogleiabHelper();
    }

    public static CGGoogleiabHelper getInstance(){
        return instance;
    }

    @Override
    protected JsonObject createBaseDateToBiPayment(String orderGUID, Object extension) {
        return null;
    }

    @Override
    public synchronized void initialize(JSONObject moduleConfig) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                .logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s",LOG_TAG,SUB_MODULE_VERSION))
                .build());
        mPaymentAppId = moduleConfig.getString("payment_app_id");
        mPaymentServerUrl = moduleConfig.getString("payment_server_url");
        if (moduleConfig.has("google_publisher")) {
            mGooglePublisher = moduleConfig.getString("google_publisher");
        }
        // A missing or empty currency_white_list leaves mCurrencyWhiteList null, and
        // requestDetailFromType then skips the currency check entirely.
        if (moduleConfig.has("currency_white_list")) {
            JSONArray currency_white_list = moduleConfig.getJSONArray("currency_white_list");
            if (currency_white_list !=null && currency_white_list.length() > 0){
                mCurrencyWhiteList = new ArrayList<>(currency_white_list.length());
                for (int i = 0; i < currency_white_list.length(); i++) {
                    mCurrencyWhiteList.add(currency_white_list.getString(i));
                }
            }
        }

        if (moduleConfig.has("is_trying_start_googleservice"))
            mIsTryingStartGoogleService = moduleConfig.getBoolean("is_trying_start_googleservice");
        if (moduleConfig.has("test_nonconsume_cannel")){
            JSONArray  test_nonconsume_cannel = moduleConfig.getJSONArray("test_nonconsume_cannel");
            mTestNonConsumeCannelList = new ArrayList<>();
            for (int i = 0; i < test_nonconsume_cannel.length(); i++) {
                mTestNonConsumeCannelList.add(test_nonconsume_cannel.getString(i));
            }
        }
        String paymentServerUrlBackUp = null;
        if (moduleConfig.has("payment_server_url_backup"))
            paymentServerUrlBackUp = moduleConfig.getString("payment_server_url_backup");
        // Read before log_purchase, so when log_purchase.facebook is present its enable value
        // overrides send_facebook_purchase. That block also requires a white_list array;
        // getJSONArray throws when it is missing.
        if (moduleConfig.has("send_facebook_purchase"))
            mIsFacebookPurchase = moduleConfig.getBoolean("send_facebook_purchase");

        if (moduleConfig.has("log_purchase")){
            JSONObject log_purchase = moduleConfig.getJSONObject("log_purchase");
            if (log_purchase.has("facebook")){
                JSONObject facebook = log_purchase.getJSONObject("facebook");
                mIsFacebookPurchase = facebook.getBoolean("enable");
                    mFbLogPurchaseTestList = facebook.getJSONArray("white_list").toString();
            }

        }

        if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
            String[] split = mPaymentServerUrl.split("/");
            if (split.length>0){
                String finalPaymentServerUrlBackUp = paymentServerUrlBackUp;
                // The ping answers asynchronously. Until it does, requests go to the primary URL;
                // afterwards they go to the backup only if the host was unreachable and a backup
                // URL was configured.
                SystemUtil.ping(new SystemUtil.pingCallBack() {
                    @Override
                    public void connect(boolean isConnect) {
                        if (!isConnect && !TextUtils.isEmpty(finalPaymentServerUrlBackUp)) {
                            mPaymentServerUrl = finalPaymentServerUrlBackUp;
                        }
                    }
                },split[2]);
            }
        }


        // Marks the config as loaded in the base class. Billing itself is not started here;
        // startHelper does that.
        helperInitialized = true;
    }

    @Override
    public boolean canMakePurchases() {
        return mHelperStarted;
    }

    /**
     * Starts without a product list, so initialization reports
     * GoogleBillingProductListIsNullFormGame. Set the delegate first.
     */
    @Deprecated
    public void startHelper() {
        startHelper(null);
    }


    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void startHelper(List<String> productIds){
        final Activity currentActivity = ContextConstantUtils.getCurrentActivity();
        // The delegate is taken from CGPayment when none is set yet, so the game must call
        // CGPayment.setDelegate before startHelper.
        if (mDelegate == null){
            mDelegate = CGPayment.getInstance().getDelegate();
        }
        if (mDelegate == null){
            // throw Exception
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.m)
                    .methodName("startHelper")
                    .eTag("payment-call-init")
                    .logs("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this); ")
                    .build());
            throw new IllegalArgumentException("please call buy function before，set delegate by CGPayment.getInstance().setDelegate(this);");
        }
        // Only null is caught here. An empty list passes this check and is rejected later by
        // requestSKUDetails with the same error.
        if (productIds == null) {
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+CGError.GoogleBillingProductListIsNullFormGame.toJsonString(),0);
            mDelegate.onInitializeError(CGError.GoogleBillingProductListIsNullFormGame);
            return;
        }
        mProductIdsFormGame = productIds;

        if (!SystemUtil.isNetworkConnected()) {
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+CGError.GoogleIabConnectionFailed.toJsonString(),0);
            mDelegate.onInitializeError(CGError.GoogleIabConnectionFailed);
            return;
        }

        // A user must be logged in (a uid) before billing starts. sendRequest falls back to the
        // current user's uid when a purchase has no account id.
        if (ContextConstantUtils.getCurrentUser() == null || TextUtils.isEmpty(ContextConstantUtils.getCurrentUser().getUid())) {
            CGError noLoginError = CGError.InitGoogleIabFailedUnLogin;
            mDelegate.onInitializeError(noLoginError);
            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+noLoginError.toJsonString(),0);
            return;
        }

        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // The status is kept so popGoogleServiceUnableError can ask whether it is user-resolvable
        // and show the matching dialog.
        final int status = googleApiAvailability.isGooglePlayServicesAvailable(currentActivity);
        if (googleApiAvailability.isGooglePlayServicesAvailable(currentActivity) != ConnectionResult.SUCCESS){
            // With is_trying_start_googleservice set, the UI thread asks Play services to make
            // itself available, and success builds the client. Either way the unavailable error
            // below is reported at once, so the game can get an initialization error followed by a
            // later setup result.
            if (mIsTryingStartGoogleService){
                // If support starting GooglePlayService after pop the error,must do this
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleApiAvailability.makeGooglePlayServicesAvailable(currentActivity)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("startHelper").eTag("payment-system-callback-init").eventParams(productIds.toString()).currentState("success").logs("makeGooglePlayServicesAvailable success").build());
                                            createBillingClient(currentActivity);
                                        } else {
                                            Exception exception = task.getException();
                                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("startHelper").eTag("payment-system-callback-init").eventParams(productIds.toString()).currentState("fail").logs("makeGooglePlayServicesAvailable Failure :" + (exception !=null ? task.getException().getMessage() : "null")).build());
                                            // When Play services could not be made available, the
                                            // error, and with it the dialog when the status is
                                            // resolvable, is reported a second time.
                                            popGoogleServiceUnableError(currentActivity, googleApiAvailability, status);

                                        }
                                    }
                                });
                    }
                });
            }

            popGoogleServiceUnableError(currentActivity, googleApiAvailability, status);
            return;
        } else {
            createBillingClient(currentActivity);
        }
    }

    /**
     * Each call builds a new client, replacing the static one, with pending purchases enabled and
     * this helper as the purchase listener, and then connects it.
     */
    private void createBillingClient(Activity currentActivity) {
            billingClient = BillingClient.newBuilder(currentActivity)
                    .setListener(this).enablePendingPurchases().build();
            connectedGoogleService();
    }

    /**
     * Reports DeviceUnSupportGoogleService, except when is_trying_start_googleservice is set and
     * the status is user-resolvable: then the Play services error dialog is shown and
     * GoogleServiceUnavailableToPurchase is reported instead.
     */
    private void popGoogleServiceUnableError(Activity currentActivity, GoogleApiAvailability googleApiAvailability, int status) {
        CGError error = CGError.DeviceUnSupportGoogleService;
        if (mIsTryingStartGoogleService && googleApiAvailability.isUserResolvableError(status)) {
            googleApiAvailability.getErrorDialog(currentActivity, status, 2404).show();
            error = CGError.GoogleServiceUnavailableToPurchase;
        }

        mDelegate.onInitializeError(error);
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("popGoogleServiceUnableError").eTag("payment-system-callback-init").eventParams(mProductIdsFormGame.toString()).currentState("fail").errorCode(error.getErrCode()).logs("google service is not availability:" + error.toJsonString()).build());
        VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+error.toJsonString(),0);
    }



    /**
     *
     * @param productIds Set noConsumption product list.It will set nonconsumption
     *                   product which must be set if products are inludes nonconsumption
     *                   subs.
     */
    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void setNonConsumpProductIds(List<String> productIds){
        if (mNonConsumpProductIdsFormGame != null) {
            mNonConsumpProductIdsFormGame.clear();
            mNonConsumpProductIdsFormGame = null;
        }
        mNonConsumpProductIdsFormGame = productIds;
    }

    /**
     * Linear search of the game's non-consumable list; a null or empty list makes every product
     * consumable.
     */
    private boolean isNonConsumpProduct(String productId){
        boolean isNonConsume = false;
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() > 0){
            for (String s : mNonConsumpProductIdsFormGame) {
                if (s.equals(productId)){
                    isNonConsume = true;
                    break;
                }
            }
        }
        return isNonConsume;
    }

    /**
     * Each entry is split on "=" and matched on both sides: with the entry u42=gem_pack, the user
     * u42 gets gem_pack consumed even when it is listed as non-consumable. This reads the current
     * user's uid, so a user must be logged in.
     */
    private boolean isTestNonConsumpCancelProduct(String productId){
        boolean isTestNonConsume = false;
        if (mTestNonConsumeCannelList != null && mTestNonConsumeCannelList.size() > 0){
            String playerId = ContextConstantUtils.getCurrentUser().getUid();
            for (String s : mTestNonConsumeCannelList) {
                String[] kv = s.split("=");
                if (kv[0].equals(playerId)){
                    if (kv[1].equals(productId)){
                        isTestNonConsume = true;
                        break;
                    }
                }
            }
        }
        return isTestNonConsume;
    }

    /**
     *  Connecting to bill service
     */
    private void connectedGoogleService(){
        if (billingClient == null) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("connectedGoogleService")
                    .eventParams(mProductIdsFormGame.toString())
                    .eTag("payment-system-callback-init")
                    .currentState("fail")
                    .logs("[diandian error] google iab reconnect billingClient")
                    .build());
            billingClient = BillingClient.newBuilder(ContextConstantUtils.getCurrentActivity())
                    .setListener(this).enablePendingPurchases().build();
            if (billingClient == null) {
                mDelegate.onInitializeError(CGError.InitGoogleIabFailed);
                VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+CGError.InitGoogleIabFailed.toJsonString(),0);
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(mProductIdsFormGame.toString())
                        .currentState("fail")
                        .errorCode(CGError.InitGoogleIabFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:billingClient is null")
                        .build());
                return;
            }
        }
        // A ready client skips setup, so mBillingListener does not run and mHelperStarted keeps
        // whatever value it had.
        if (billingClient.isReady()) {
            requestSKUDetails();
        } else {
            //try to reconnect
            try {
                new Thread(new Runnable() {
                    @Override public void run() {
                        billingClient.startConnection(mBillingListener);
                    }
                }).start();

            }catch (Exception e){
                mLogUtil.logToTerminal(mLogUtil.setBuilder()
                        .logType(CGLog.LogType.rum)
                        .logLevel(CGLog.LogLevel.e)
                        .methodName("connectedGoogleService")
                        .eTag("payment-system-callback-init")
                        .eventParams(mProductIdsFormGame.toString())
                        .currentState("fail")
                        .errorCode(CGError.GoogleIabConnectionFailed.getErrCode())
                        .logs("[diandian error] google iab connect error:"+e.getMessage())
                        .build());
                VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+CGError.GoogleIabConnectionFailed.toJsonString(),0);
                mDelegate.onInitializeError(CGError.GoogleIabConnectionFailed);
            }
        }
    }

    /**
     * Both guards report through onInitializeError. When they pass, one background thread clears
     * mProductIds and issues the in-app query and then the subscription query; their answers
     * arrive separately in requestDetailFromType.
     */
    private void requestSKUDetails(){
        // Preset for the first guard; the second guard overwrites it with
        // GoogleBillingClientIsNull.
        CGError error = CGError.GoogleBillingProductListIsNullFormGame;
        if (mProductIdsFormGame == null || mProductIdsFormGame.size() <= 0 ) {
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());
            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            mDelegate.onInitializeError(error);

            return;
        }
        if (billingClient == null || !billingClient.isReady()) {
            error = CGError.GoogleBillingClientIsNull;
            mLogUtil.logToTerminal(mLogUtil.setBuilder()
                    .logType(CGLog.LogType.rum)
                    .logLevel(CGLog.LogLevel.e)
                    .methodName("requestSKUDetails")
                    .eTag("payment-system-to-sdk-callback-buy")
                    .eventParams(mProductIdsFormGame.toString())
                    .currentState("fail")
                    .errorCode(error.getErrCode())
                    .logs(error.toJsonString())
                    .build());

            VerificationUtils.FunctionSendToPc("result", "payment onInitializeError:" + error.toJsonString(), 0);
            mDelegate.onInitializeError(error);
            return;
        }

        new Thread(new Runnable() {
            @Override public void run() {
                // Cleared so that a repeated startHelper does not append duplicate product JSON;
                // both queries append to this one array.
                mProductIds = new JSONArray();
                requestDetailFromType(mProductIdsFormGame, BillingClient.SkuType.INAPP);
                requestDetailFromType(mProductIdsFormGame,BillingClient.SkuType.SUBS);
            }
        }).start();

    }

    /**
     * Queries one SKU type asynchronously and merges the answer into the shared details. The
     * second answer of a round also reports success, and each OK answer goes on to look for
     * unfinished purchases of its own type.
     */
    private void requestDetailFromType(List<String> productIds,final String type) {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productIds).setType(type);
        // Query the associated product details
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override public void onSkuDetailsResponse(BillingResult billingResult,
                                                               List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (mSkuDetails == null) {
                                mSkuDetails = new HashMap<>();
                            }
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("requestDetailFromType").eTag("payment-system-to-sdk-callback-buy").eventParams(skuDetailsList.toString()).currentState("success").logs(String.format("Retrieved %s products information, responseCode %d\n  count: %s", type.equals(BillingClient.SkuType.INAPP) ? "in-app" : "subscription",responseCode,skuDetailsList.size())).build());
                            // Only the first returned SKU's currency is checked. With a white list
                            // of USD and EUR and a first SKU priced in JPY, mIsInValideCount
                            // becomes false and buy refuses every product.
                            if (mCurrencyWhiteList != null && mCurrencyWhiteList.size() > 0 && skuDetailsList!= null &&skuDetailsList.size() > 0) {
                                String priceCurrencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                                if (!mCurrencyWhiteList.contains(priceCurrencyCode))
                                    mIsInValideCount = false;
                            }
                            if (skuDetailsList.size() > 0) {
                                // The first SKU's currency is also handed to the web pay cashier,
                                // so whichever query answers last sets the value it keeps.
                                CGWebPayCashier.getInstance().currency = skuDetailsList.get(0).getPriceCurrencyCode();
                            }
                            Iterator<SkuDetails> iterator = skuDetailsList.iterator();

                            // Each SKU is stored by id, so a later answer for the same id replaces
                            // the earlier one, and its original JSON is added to the list sent to
                            // the game.
                            while (iterator.hasNext()) {
                                SkuDetails next = iterator.next();
                                mSkuDetails.put(next.getSku(),next);
                                try {
                                    JSONObject jsonObject = new JSONObject(next.getOriginalJson());
                                    mProductIds.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            // Success is reported once both the in-app and the subs query have answered.
                            if (mAtomicIntegerInit.incrementAndGet() >= 2) {
                                VerificationUtils.FunctionSendToPc("result", "payment onInitializeSuccess:" + mProductIds.toString(),1);
                                mDelegate.onInitializeSuccess(mProductIds.toString());
                                // Runs after both answers, so a product is listed as unfetched
                                // only when neither type returned it.
                                reportUnfetchedProducts();
                                mAtomicIntegerInit = null;
                                mAtomicIntegerInit = new AtomicInteger(0);

                            }
                            // Owned purchases of the same type are checked with isFromCheck false:
                            // unfinished ones are sent for verification, and no ongoing-order
                            // report is made.
                            checkOngoingPurchases(type, false);
                        } else {
                            String responseMessage = billingResult.getDebugMessage();
                            CGError connectIab = CGError.InitGoogleIabFailed;
                            // The error carries the response code and debug message, with null
                            // printed when the message is empty.
                            connectIab.setExtra(String.format("request sdkDetails error,responseCode:%d,debugmessage:%s",responseCode,TextUtils.isEmpty(responseMessage)? "null":responseMessage));
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("requestDetailFromType").eTag("payment-system-to-sdk-callback-buy").eventParams(skuDetailsList!=null ? skuDetailsList.toString() : null).currentState("fail").errorCode(connectIab.getErrCode()).logs(connectIab.toJsonString()).build());
                            VerificationUtils.FunctionSendToPc("result","payment onInitializeError:"+connectIab.toJsonString(),0);
                            mDelegate.onInitializeError(connectIab);
                            logDetailHint(responseCode);
                        }
                    }
                });
    }

    /**
     * Looks up the account's cached purchases of one type on a new thread. Subscriptions that are
     * acknowledged are collected as ongoing orders. Each purchase is then either listed (an
     * acknowledged non-consumable) or sent to the server to be finished. When the game asked for
     * the check, the thread that finds the counter already above 0 sends the collected list.
     */
    private void checkOngoingPurchases(final String type, final boolean isFromCheck) {

        // Without a ready client nothing is queried; a check the game asked for hears why.
        if (billingClient == null || !billingClient.isReady()) {
            CGPayment.CheckOnGoingSubScriptOrderErrorDelegate errorDelegate = mCGPayment.getCheckOnGoingSubScriptOrderErrorDelegate();
            if (isFromCheck && type.equals(BillingClient.SkuType.SUBS) && errorDelegate != null) {
                errorDelegate.onCheckOnGoingSubScriptOrderError(CGError.GoogleBillingClientIsNull);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesList = billingClient.queryPurchases(type);
                // Both query threads share this array, so orders of both types collect in one
                // list.
                if (onGoingOrders == null) {
                    onGoingOrders = new JSONArray();
                }
                List<Purchase> purchases = purchasesList.getPurchasesList();
                if (purchases != null && purchases.size() > 0 ) {
                    if (type.equals(BillingClient.SkuType.SUBS)) {

                        for (Purchase purchase : purchases) {
                            if (purchase.isAcknowledged()) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("product_id", purchase.getSku());
                                    jsonObject.put("transaction_id", purchase.getOrderId());
                                    jsonObject.put("create_ts", purchase.getPurchaseTime());
                                    jsonObject.put("product_type", "sub");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                onGoingOrders.put(jsonObject);
                            }
                        }

                        // Shortcut when no non-consumable products are set. With only the
                        // subscription query running, the counter starts at 1 and the list is sent
                        // at once, and these subscriptions are not sent for verification;
                        // otherwise the count is raised and processing continues.
                        if ((mNonConsumpProductIdsFormGame == null || mNonConsumpProductIdsFormGame.size() <= 0) &&
                                isFromCheck &&
                                mAtomicInteger != null && mAtomicInteger.get() > 0) {
                            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkOngoingPurchases").eTag("payment-system-to-sdk-callback-buy").eventParams(type).logs(String.format("NOT UNFINISH SKU : %s", type)).build());
                            VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:" + onGoingOrders.toString(),1);
                            mDelegate.onCheckOnGoingSubScriptOrder(onGoingOrders.toString());
                            return;
                        } else {
                            if (mAtomicInteger != null) {
                                mAtomicInteger.incrementAndGet();
                            }
                        }
                    }
                    for (Purchase purchase : purchases) {
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkOngoingPurchases").eTag("payment-system-to-sdk-callback-buy").eventParams(type).logs(String.format("UNFINISH SKU:%s,type:%s", purchase.toString(), type)).build());
                        final String sku = purchase.getSku();
                        SkuDetails skuDetails = mSkuDetails.get(sku);
                        // A known in-app SKU: a non-consumable that is already acknowledged and
                        // not on the test list is only listed; any other purchase is sent with
                        // sendByThis true, so a server OK consumes or acknowledges it.
                        if (skuDetails != null && skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
                            if (isNonConsumpProduct(sku) && purchase.isAcknowledged() && !isTestNonConsumpCancelProduct(sku)) {
                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkOngoingPurchases").eTag("payment-system-to-sdk-callback-buy").eventParams(type).logs(String.format("UNCONSUME SKU:%s,type:%s", purchase.toString(), type)).build());
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("product_id", purchase.getSku());
                                    jsonObject.put("create_ts", purchase.getPurchaseTime());
                                    jsonObject.put("product_type", "nonconsume");
                                    onGoingOrders.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                sendRequest(purchase, true);
                            }
                        } else {
                            // Subscriptions, and SKUs missing from the loaded details, are sent
                            // only when purchased and not yet acknowledged; pending or already
                            // acknowledged ones are left alone.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                                sendRequest(purchase, true);
                            }
                        }
                    }
                    // The first of the two queries to finish counts itself here too, or neither reports.
                    if (isFromCheck &&
                            mAtomicInteger != null && mAtomicInteger.getAndIncrement() > 0) {
                        // The ongoing-order list goes to the delegate on the UI thread in this
                        // branch; the other two reports are made from the query thread.
                        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkOngoingPurchases").eTag("payment-system-to-sdk-callback-buy").eventParams(type).logs("onGoingOrders:" + onGoingOrders.toString()).build());
                                VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:" + onGoingOrders.toString(),1);
                                mDelegate.onCheckOnGoingSubScriptOrder(onGoingOrders.toString());
                            }
                        });
                    }
                } else {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("checkOngoingPurchases").eTag("payment-system-to-sdk-callback-buy").eventParams(type).logs(String.format("NOT UNFINISH SKU : %s", type)).build());
                    // Counted and tested in one step, so two queries finishing together cannot both miss.
                    if (mAtomicInteger != null && mAtomicInteger.getAndIncrement() > 0 && isFromCheck) {
                        VerificationUtils.FunctionSendToPc("result","payment onCheckOnGoingSubScriptOrder:" + onGoingOrders.toString(),1);
                        mDelegate.onCheckOnGoingSubScriptOrder(onGoingOrders.toString());
                    }
                }
            }
        }).start();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            if (mPurchaseingList == null) {
                mPurchaseingList = new HashMap<>();
            }
            List<String> nonPreOrderSkus = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // The user is read for each purchase only for the log line; a null user is logged
                // as "null".
                UserInfo user = ContextConstantUtils.getCurrentUser();
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onPurchasesUpdated").eTag("payment-system-to-sdk-callback-buy").eventParams(purchase.toString()).logs(String.format("PAYSECCESS:%s, fpid:%s", purchase.toString(),user!=null?user.getUid():"null")).build());
                mPurchaseingList.put(purchase.getPurchaseToken(), purchase);
                List<PayThroughCargo> throughCargoBySKU = CGDBInstance.getInstance().getThroughCargoByProviderOrderId(purchase.getAccountIdentifiers().getObfuscatedProfileId());
                // The SKU fallback takes the first row found; with two open orders of the same
                // product, the second purchase attaches to whichever row comes first.
                if (throughCargoBySKU.isEmpty()) {
                    throughCargoBySKU = CGDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
                }
                if (throughCargoBySKU != null && throughCargoBySKU.size() > 0) {
                    PayThroughCargo payThroughCargo = throughCargoBySKU.get(0);
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setServer_id(mRequestServerId);

                    // Saving the token on the row is what lets sendRequest find the cargo and
                    // server id by purchase token, and lets it delete the row after the server
                    // accepts.
                    CGDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }else{
                    // No buy() of this run made it: the game hears of it as a purchase it did not order.
                    nonPreOrderSkus.add(purchase.getSku());
                    PayThroughCargo payThroughCargo = new PayThroughCargo();
                    payThroughCargo.setPurchase_token(purchase.getPurchaseToken());
                    payThroughCargo.setSku_id(purchase.getSku());
                    payThroughCargo.setThrough_cargo(throughCargo);
                    payThroughCargo.setServer_id(mRequestServerId);
                    CGDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
                }
                // sendByThis is true, so a server OK leads to a consume or acknowledge and a
                // success callback.
                sendRequest(purchase,true);

            }
            // Called after the loop whenever a callback is registered, even when every purchase
            // had a row and the list is empty.
            CGPayment.NonPreOrderPurchasesCallback nonPreOrderCallback = mCGPayment.getNonPreOrderPurchasesCallback();
            if (nonPreOrderCallback != null) {
                nonPreOrderCallback.onNonPreOrderPurchasesCallback(nonPreOrderSkus);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid,throughCargo);
            CGError userCancelled = CGError.GoogleIabUserCanceled;
            userCancelled.setPaymentError(paymentError);
            mDelegate.onPurchaseError(userCancelled);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+userCancelled.toJsonString(),0);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onPurchasesUpdated").eTag("payment-system-to-sdk-callback-buy").eventParams(purchases != null ? purchases.toString() : null).errorCode(userCancelled.getErrCode()).logs("Google billing USER_CANCELED").build());
            CGDBInstance.getInstance().deletePayThroughCargoByToken("");

        } else {
            // Any other failure is also reported against the last buy()'s product and cargo, and
            // logged through CGDataControl.logPayment.
            CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid,throughCargo);
            // Handle any other error codes.
            CGError requestSkudetailFailed = CGError.GoogleIabFailedToBuy;
            // Known billing codes get their own errors. FEATURE_NOT_SUPPORTED and unknown codes
            // keep GoogleIabFailedToBuy and carry the code in the extra text.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    requestSkudetailFailed = CGError.GoogleBillingServiceTimeOut;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    requestSkudetailFailed = CGError.GoogleIabAlreadyOwned;
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    requestSkudetailFailed = CGError.GoogleIabItemUnavailable;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    requestSkudetailFailed = CGError.GoogleServiceUnavailableToPurchase;
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    requestSkudetailFailed = CGError.GoogleBillingUnavailableOnDevice;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    requestSkudetailFailed = CGError.GoogleBillingServiceDisConnect;
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    requestSkudetailFailed.setExtra(String.format("errorcode:%d, discription:FEATURE_NOT_SUPPORTED",responseCode));
                    break;
                default:
                    requestSkudetailFailed.setExtra("errorcode:"+responseCode);
                    break;

            }
            requestSkudetailFailed.setPaymentError(paymentError);
            logDetailHint(responseCode);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("onPurchasesUpdated").eTag("payment-system-to-sdk-callback-buy").eventParams(purchases==null ? null: purchases.toString()).errorCode(requestSkudetailFailed.getErrCode()).logs(String.format("(onPurchasesUpdated)Google billing payment fail:%s",requestSkudetailFailed.toJsonString())).build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+requestSkudetailFailed.toJsonString(),0);

            mDelegate.onPurchaseError(requestSkudetailFailed);

            // Failure detail for the payment log: the source, the error JSON and the provider
            // type. The order id is empty because no purchase exists.
            JSONObject detailJson = new JSONObject();
            try {
                detailJson.put("error_original", "google");
                detailJson.put("errorMessage", requestSkudetailFailed.toJsonString());
                detailJson.put("type", "googleiap");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CGDataControl.logPayment(mBuyProductid, "", throughCargo, null ,detailJson);
        }
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void buy(String productId, String providerOrderId) {
        buy(productId,providerOrderId,null);
    }

    /**
     * Checks run in order, each reported through onPurchaseError: logged-in user, ready client,
     * currency allowed, helper started, SKU present in the loaded details. An empty details map
     * fails with GoogleBillingRequestSKUDetailListIsNull instead of the not-in-list error. Then
     * the payment server records the order (the game's providerOrderId, or a new one) with its
     * cargo, and Google's purchase flow starts once it has (ThroughCargoUploadListener).
     */
    public void buy(final String productId, String providerOrderId, final String throughCargo) {
        // Taken before the checks so the logs and the upload listener use the server id that held
        // when buy() was called.
        String serverId = mRequestServerId;
        mLogUtil.logToTerminal(mLogUtil.setBuilder()
                .logType(CGLog.LogType.rum)
                .logLevel(CGLog.LogLevel.d)
                .methodName("buy")
                .eTag("payment-call-buy")
                .eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo))
                .logs(String.format("buy with productId = %s serverId = %s  throughCargo = %s", productId,serverId,throughCargo))
                .build());
        // Attached to every error below so the game can tell which product and cargo failed.
        CGError.PaymentError paymentError = new CGError.PaymentError(productId,throughCargo);
        UserInfo user = ContextConstantUtils.getCurrentUser();
        if (user == null){
            CGError noLoginError = CGError.UnsuccessfulPaymentUnLogin;
            noLoginError.setPaymentError(paymentError);

            mDelegate.onPurchaseError(noLoginError);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+noLoginError.toJsonString(),0);
            return;
        }
        if (billingClient == null || !billingClient.isReady()){
            CGError requestSkudetailFailed = CGError.GoogleBillingClientIsNull;
            requestSkudetailFailed.setPaymentError(paymentError);
            mDelegate.onPurchaseError(requestSkudetailFailed);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+requestSkudetailFailed.toJsonString(),0);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).currentState("fail").errorCode(requestSkudetailFailed.getErrCode()).logs(String.format("Google billing fail:%s,uid:%s",requestSkudetailFailed.toJsonString(),user!=null?user.getUid():"null")).build());
            return;
        }
        if (!mIsInValideCount){
            CGError matchingCurrencyNull = CGError.UnsuccessfulPaymentCurrencyUnAvailable;
            matchingCurrencyNull.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).currentState("fail").errorCode(matchingCurrencyNull.getErrCode()).logs(String.format("Google billing fail:%s,uid:%s",matchingCurrencyNull.toJsonString(),user!=null?user.getUid():"null")).build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+matchingCurrencyNull.toJsonString(),0);
            mDelegate.onPurchaseError(matchingCurrencyNull);
            return;
        }
        if (!mHelperStarted){
            CGError requestSkudetailFailed = CGError.GoogleIabFailedToBuy;
            requestSkudetailFailed.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).currentState("fail").errorCode(requestSkudetailFailed.getErrCode()).logs(String.format("Google billing fail:%s,uid:%s",requestSkudetailFailed.toJsonString(),user!=null?user.getUid():"null")).build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+requestSkudetailFailed.toJsonString(),0);
            mDelegate.onPurchaseError(requestSkudetailFailed);
            return;
        }

        if (mSkuDetails != null && mSkuDetails.size() > 0){
            if (mSkuDetails.get(productId) == null){
                CGError buyingSKUNotInDetailList = CGError.GoogleBillingBuyingSKUNotInDetailList;
                buyingSKUNotInDetailList.setPaymentError(paymentError);
                buyingSKUNotInDetailList.setExtra("request productid is not in productids,please check productid params");

                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).currentState("fail").errorCode(buyingSKUNotInDetailList.getErrCode()).logs(String.format("Google billing fail:%s,uid:%s",buyingSKUNotInDetailList.toJsonString(),user!=null?user.getUid():"null")).build());
                VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+buyingSKUNotInDetailList.toJsonString(),0);
                mDelegate.onPurchaseError(buyingSKUNotInDetailList);
                return;
            }
        }else{
            CGError requestSkuDeatilNull = CGError.GoogleBillingRequestSKUDetailListIsNull;
            requestSkuDeatilNull.setPaymentError(paymentError);
            requestSkuDeatilNull.setExtra("request skudetail list is empty");

            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).currentState("fail").errorCode(requestSkuDeatilNull.getErrCode()).logs(String.format("Google billing fail:%s,uid:%s",requestSkuDeatilNull.toJsonString(),user!=null?user.getUid():"null")).build());
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+requestSkuDeatilNull.toJsonString(),0);
            mDelegate.onPurchaseError(requestSkuDeatilNull);
            return;
        }
        // Recorded only after every check passes; cancel and failure reports and the cargo
        // fallback use these values.
        mBuyProductid = productId;
        CGGoogleiabHelper.throughCargo = throughCargo;

        // Only with cargo: rows of this SKU with no purchase token are earlier orders that never
        // got a purchase, so they are deleted and a new one is written. Rows that already have a
        // token belong to purchases still awaiting verification and are kept.
        if(!TextUtils.isEmpty(throughCargo)){
            List<PayThroughCargo> pay_through_cargo_db = CGDBInstance.getInstance().getThroughCargoBySKU(productId);
            if (pay_through_cargo_db != null && pay_through_cargo_db.size() > 0){
                for (PayThroughCargo payThroughCargo : pay_through_cargo_db) {
                    if (TextUtils.isEmpty(payThroughCargo.getPurchase_token())){
                        CGDBInstance.getInstance().deletePayThroughCargoByObject(payThroughCargo);
                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("buy").eTag("payment-sdk-to-game-callback-buy").eventParams(String.format("productId = %s serverId = %s throughCargo = %s", productId,serverId,throughCargo)).logs("buy with clear PayThroughCargo= "+payThroughCargo.toString()).build());
                    }
                }

            }
            PayThroughCargo payThroughCargo = new PayThroughCargo();
            payThroughCargo.setSku_id(productId);
            payThroughCargo.setThrough_cargo(throughCargo);
            payThroughCargo.setServer_id(mRequestServerId);
            CGDBInstance.getInstance().addPayThroughCargo(payThroughCargo);
        }
        // The purchase flow waits for the upload; a refused or failed upload reports a purchase
        // error and no flow starts.
        uploadThroughCargo(productId, providerOrderId, throughCargo,
                new ThroughCargoUploadListener(this, productId, throughCargo, user.getGameUserId(), serverId));
    }

    /**
     * Starts Google's purchase flow for the product once the payment server has made its order
     * (LaunchPurchaseTask). The order's row keeps the provider order id, and the purchase
     * carries it as its profile id; the cargo reaches the server through the row or the static
     * fallback.
     */
    void launchPurchase(final String productId, final String providerOrderId) {
        // The first token-less row of this SKU, usually the one buy() just wrote, receives the
        // provider order id. Without one, a new row with the static cargo is made, so
        // onPurchasesUpdated can still find the order by the purchase's profile id.
        PayThroughCargo row = null;
        for (PayThroughCargo pending : CGDBInstance.getInstance().getThroughCargoBySKU(productId)) {
            if (TextUtils.isEmpty(pending.getPurchase_token())) {
                row = pending;
                break;
            }
        }
        if (row == null) {
            row = new PayThroughCargo();
            row.setSku_id(productId);
            row.setThrough_cargo(throughCargo);
        }
        row.setProvider_order_id(providerOrderId);
        CGDBInstance.getInstance().addPayThroughCargo(row);
        // The flow is launched from a new thread on the current activity; its result reaches
        // onPurchasesUpdated, not this method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SkuDetails skuDetails = mSkuDetails.get(productId);
                BillingFlowParams billingFlowParams;
                // The profile id is set only for a non-empty provider order id; the account id is
                // always mUid, which sendRequest later sends as the uid.
                if (!TextUtils.isEmpty(providerOrderId)) {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(mUid)
                            .setObfuscatedProfileId(providerOrderId)
                            .build();
                }else {
                    billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .setObfuscatedAccountId(mUid)
                            .build();

                }
                billingClient.launchBillingFlow(ContextConstantUtils.getCurrentActivity(), billingFlowParams);
            }
        }).start();
    }

    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void paymentServerApi(int paymentModel, String payload) {
        String productType = paymentModel == 0 ? BillingClient.SkuType.SUBS: BillingClient.SkuType.INAPP;
        try {
            JSONObject payInfo = new JSONObject(payload);
            String signature = payInfo.getString("signature");
            String jsonPurchaseInfo = payload;
            if (payInfo.has("signature")) {
                payInfo.remove("signature");
                payInfo.remove("type");
            jsonPurchaseInfo = payInfo.toString();
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder()
                    .logLevel(CGLog.LogLevel.d)
                    .logs("jsonPurchaseInfo:" + jsonPurchaseInfo)
                    .build());
            }

            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs("productType:" + productType).build());
            sendRequest(new Purchase(jsonPurchaseInfo, signature),false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Verifies a purchase the game made itself with the payment server: the purchase JSON, its
     * signature, and the price it was paid at. Nothing is consumed; the game hears
     * onPurchaseSuccess or onPurchaseError. Data that is not a purchase is only logged.
     */
    public void paymentServerApi(GooglePlayIAPData data) {
        // The delegate comes from CGPayment when none is set yet, so this works before startHelper
        // has run.
        if (mDelegate == null) {
            mDelegate = mCGPayment.getDelegate();
        }
        try {
            Purchase purchase = new Purchase(data.purchaseInfo, data.signature);
            // Stored by purchase token so sendRequest can send the game's amount and currency when
            // the product is not in the loaded details.
            mSuppliedPayData.put(purchase.getPurchaseToken(), data);
            sendRequest(purchase, false);
        } catch (JSONException | NullPointerException e) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                    .logs("paymentServerApi: no purchase in the data: " + e).build());
        }
    }

    public String getPaymentAppId() {
        return mPaymentAppId;
    }

    /**
     * Asks the payment server (payment_server_url, service_name upload-through-cargo, signed as the
     * CD-key exchange is) to record an order of the product with the cargo; the callback hears the
     * provider order id it answers. A refusal or failure also reaches the game as a purchase error.
     */
    private void uploadThroughCargo(final String productId, String providerOrderId, final String cargo, final CGPayment.ThroughCargoUploadCallback callback) {
        UserInfo user = ContextConstantUtils.getCurrentUser();
        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextConstantUtils.getGameId());
        params.put("appid", mPaymentAppId);
        params.put("uid", user.getUid());
        params.put("product_id", productId);
        params.put("provider_order_id", TextUtils.isEmpty(providerOrderId) ? "" : providerOrderId);
        params.put("through_cargo", TextUtils.isEmpty(cargo) ? "" : cargo);
        params.put("service_name", "upload-through-cargo");
        final CGError.PaymentError paymentError = new CGError.PaymentError(productId, cargo);
        CGJsonRequest request = new CGJsonRequest(mPaymentServerUrl, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String id = null;
                // Success needs status 1 and a data object with a non-empty provider_order_id;
                // anything else is a refusal.
                if (response.optInt("status") == 1 && response.optJSONObject("data") != null) {
                    id = response.optJSONObject("data").optString("provider_order_id", null);
                }
                if (!TextUtils.isEmpty(id)) {
                    callback.success(id);
                    return;
                }
                // A refusal carries the server's status and reason; both the callback and the
                // game's delegate hear it.
                CGError error = CGError.createUnKnowError(response.optInt("status"), response.optString("reason"));
                error.setPaymentError(paymentError);
                callback.fail(error);
                mDelegate.onPurchaseError(error);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure is reported once and not retried, unlike sendRequest.
                CGError error = CGError.FailedToConnectPaymentServer;
                error.setExtra(volleyError.getMessage());
                error.setPaymentError(paymentError);
                callback.fail(error);
                mDelegate.onPurchaseError(error);
            }
        });
        request.setAuth(EncryptionUtils.makeSignatureV3(params));
        NetworkUtils.add(request);
    }

    /** Logs a step of the purchase process (the through-cargo upload's outcome). */
    void sendProcessParams(String tag, String productId, String productName, String data, String roleId, String serverId,
                           CGPayment.PaymentClickType clickType, String extra, JSONObject extraJson) {
        // Only writes a RUM log with the step's tag and fields; nothing is sent or stored.
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d)
                .methodName("sendProcessParams").eTag(tag)
                .eventParams(String.format("productId = %s productName = %s data = %s roleId = %s serverId = %s clickType = %s extra = %s %s",
                        productId, productName, data, roleId, serverId, clickType, extra, extraJson))
                .logs(tag + ": " + productId + " " + data).build());
    }

    /** The Play Store account's country; also kept as country_code_billing for the web shops. */
    public void fetchStoreCountryCode(final CGPayment.FetchStoreCountryCodeListener listener) {
        // A client that is not ready answers an empty string at once. A failed query also answers
        // an empty string, and only a successful one stores the code under country_code_billing.
        if (billingClient == null || !billingClient.isReady()) {
            listener.onFetchStoreCountryCodeComplete("");
            return;
        }
        billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                String countryCode = "";
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    countryCode = billingConfig.getCountryCode();
                    ContextConstantUtils.setNormalKV("country_code_billing", countryCode);
                }
                listener.onFetchStoreCountryCodeComplete(countryCode);
            }
        });
    }

    /** The cargo and product of the order, while its purchase is unfinished: onOrderInfoSuccess, else onOrderInfoError. */
    public void getThroughCargoWithProviderOrderId(String providerOrderId) {
        // The delegate is read from CGPayment on every call. When several rows share the provider
        // order id, the first row's cargo and product are returned.
        CGPayment.PaymentDelegate delegate = mCGPayment.getDelegate();
        List<PayThroughCargo> rows = CGDBInstance.getInstance().getThroughCargoByProviderOrderId(providerOrderId);
        if (rows.isEmpty()) {
            CGError error = CGError.createUnKnowError(CGError.ParamsError.getErrCode(), "no unfinished order " + providerOrderId);
            delegate.onOrderInfoError(error);
        } else {
            delegate.onOrderInfoSuccess(rows.get(0).getThrough_cargo(), rows.get(0).getSku_id());
        }
    }

    /** Gives the order of an unfinished purchase its cargo, which its verification then sends. */
    public void setThroughCargoForOngoingPurchases(String providerOrderId, String throughCargo, String productId) {
        // Updates the first row with this provider order id, or creates one. onPurchasesUpdated
        // finds it by the purchase's profile id and adds the token, and sendRequest then sends
        // this cargo.
        List<PayThroughCargo> rows = CGDBInstance.getInstance().getThroughCargoByProviderOrderId(providerOrderId);
        PayThroughCargo row = rows.isEmpty() ? new PayThroughCargo() : rows.get(0);
        row.setProvider_order_id(providerOrderId);
        row.setThrough_cargo(throughCargo);
        row.setSku_id(productId);
        CGDBInstance.getInstance().addPayThroughCargo(row);
    }

    /** Sends the account's unfinished purchases of both types for verification again, then finishes them. */
    public void tryCompleteUnFinishPayWithHands() {
        // isFromCheck is false, so no ongoing-order report is made; when the client is not ready
        // both calls return without telling anyone.
        checkOngoingPurchases(BillingClient.SkuType.INAPP, false);
        checkOngoingPurchases(BillingClient.SkuType.SUBS, false);
    }

    /** Tells the game which of the products it asked for the store did not return. */
    private void reportUnfetchedProducts() {
        // Lists the requested ids missing from the details: asking for a, b, c when the store
        // returned a and c gives ["b"]. Nothing is sent when all were found or no callback is
        // registered.
        List<String> unfetched = new ArrayList<>();
        for (String productId : mProductIdsFormGame) {
            if (!mSkuDetails.containsKey(productId)) {
                unfetched.add(productId);
            }
        }
        CGPayment.UnfetchedProductResponseCallback callback = mCGPayment.getUnfetchedProductResponseCallback();
        if (!unfetched.isEmpty() && callback != null) {
            callback.onUnfetchedProductResponse(new JSONArray(unfetched).toString());
        }
    }

    /**
     * Sends one verification request and counts attempts per Purchase key. A network error or
     * unreadable answer calls this again, so the counts run 1, 2, 3 and the fourth call reports
     * failure. Cargo and server id come from the row found by token, then from the first row for
     * the SKU, then from the last buy().
     */
    private void sendRequest(final Purchase purchase, boolean sendByThis) {
        int counter;
        if (mResendCounter.containsKey(purchase)) {
            counter = mResendCounter.get(purchase);
        } else {
            counter = 0;
        }
        final UserInfo user = ContextConstantUtils.getCurrentUser();
        LogUtil.terminal(LogUtil.LogType.e, null, LOG_TAG, "sendRequest throughcargo:" + purchase.getAccountIdentifiers().getObfuscatedProfileId());
        if (counter == RESEND_TIME) {
            CGError failed2Connect = CGError.FailedToConnectPaymentServer;
            failed2Connect.setPaymentError(new CGError.PaymentError(purchase.getSku(), throughCargo));
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").currentState("fail").errorCode(failed2Connect.getErrCode()).logs(String.format("Send request failed:%s ,current uid:%s",failed2Connect.toJsonString(),user!=null?user.getUid():"null")).build());
            mResendCounter.remove(purchase);
            if (mDelegate != null) {
                mDelegate.onPurchaseError(failed2Connect);
            }
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+failed2Connect.toJsonString(),0);
            return; // Pop message that failed to connect to server.
        }
        mResendCounter.put(purchase, counter + 1);
        String productId = purchase.getSku();
        String sign = purchase.getSignature();
        String signData = purchase.getOriginalJson();
        // try to get throught cargo and serverID from DB
        List<PayThroughCargo> pay_through_cargo_db = CGDBInstance.getInstance().getThroughCargoByPurchaseToken(purchase.getPurchaseToken());
        String mThroughCargo = throughCargo;
        String serverId = mRequestServerId;
        if (pay_through_cargo_db != null && pay_through_cargo_db.size() > 0){
            PayThroughCargo payThroughCargo = pay_through_cargo_db.get(0);
            String through_cargo = payThroughCargo.getThrough_cargo();
            if (!TextUtils.isEmpty(through_cargo)) mThroughCargo = through_cargo;
            if (!TextUtils.isEmpty(payThroughCargo.getServer_id())) serverId = payThroughCargo.getServer_id();

        }else{
            pay_through_cargo_db = CGDBInstance.getInstance().getThroughCargoBySKU(purchase.getSku());
            if (pay_through_cargo_db != null && pay_through_cargo_db.size() > 0){
                PayThroughCargo payThroughCargo = pay_through_cargo_db.get(0);
                String through_cargo = payThroughCargo.getThrough_cargo();
                if (!TextUtils.isEmpty(through_cargo)) mThroughCargo = through_cargo;
                if (!TextUtils.isEmpty(payThroughCargo.getServer_id())) serverId = payThroughCargo.getServer_id();
            }
        }
        String fpid = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        HashMap<String, String> params = new HashMap<>();
        params.put("appid", mPaymentAppId);
        // The account id set at launch wins; a purchase without one, such as one from outside this
        // flow, is sent under the current user's uid, which needs a logged-in user.
        params.put("uid", TextUtils.isEmpty(fpid)? ContextConstantUtils.getCurrentUser().getUid():fpid);
        params.put("product_id", productId);
        params.put("signature", sign);
        params.put("signed_data", signData);
        // The profile id carried by the purchase is the provider order id of its buy().
        String providerOrderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        if (!TextUtils.isEmpty(providerOrderId)) {
            params.put("provider_order_id", providerOrderId);
        }
        String through_cargo1 = mThroughCargo;
        if(!TextUtils.isEmpty(through_cargo1)){
            params.put("through_cargo",through_cargo1);
        }
        if (!TextUtils.isEmpty(mGooglePublisher)) {
            params.put("google_publisher", mGooglePublisher);
        }
        if (!TextUtils.isEmpty(serverId)){
            params.put("appservid",serverId);
        }
        // Price comes from the loaded details in micros: 4990000 micros divided by 1000000 is sent
        // as "4.99". Otherwise the amount the game supplied for this token is used; with neither,
        // no amount is sent.
        if (mSkuDetails.containsKey(productId)) {
            double amountMicro = Double.valueOf(mSkuDetails.get(productId).getPriceAmountMicros());
            params.put("amount", String.valueOf(amountMicro/1000000));
            params.put("currency_code", mSkuDetails.get(productId).getPriceCurrencyCode());
        } else if (mSuppliedPayData.containsKey(purchase.getPurchaseToken())) {
            GooglePlayIAPData supplied = mSuppliedPayData.get(purchase.getPurchaseToken());
            params.put("amount", supplied.amount);
            params.put("currency_code", supplied.currencyCode);
        }
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").logs(("Buy sendRequest parameters = " + params.toString())).build());
        final String requestURL = mPaymentServerUrl;
        // Request id and start time feed the RUM trace written when the answer or the error
        // arrives.
        final String requestId = DeviceUtils.createUuid();
        final long requestTs = System.currentTimeMillis();
        final String finalThroughCargo = through_cargo1;
        CGJsonRequest request = new CGJsonRequest(mPaymentServerUrl,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int code = response.getInt("status");
                    // Status 1 clears the count. A purchase found by this helper has its row
                    // deleted and is consumed or acknowledged; data the game supplied only gets
                    // onPurchaseSuccess.
                    if (code == 1 ) {
                        JSONObject data = response.getJSONObject("data");
                        mResendCounter.remove(purchase);

                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").eventParams(params.toString()).currentState("success").logs("Request sent, try to consume purchase" + data.toString()).build());
                        if (sendByThis) {
                            CGDBInstance.getInstance().deletePayThroughCargoByToken(purchase.getPurchaseToken());
                            consumePurchase(purchase, data,finalThroughCargo);
                        } else if (mDelegate != null) {
                            // Data the game supplied (paymentServerApi): verified, and the game
                            // finishes the purchase itself.
                            mDelegate.onPurchaseSuccess(purchase.getSku(), finalThroughCargo);
                        }
                    } else {
                        // Any other status is a refusal: no retry, and the server's whole answer
                        // goes into the error's extra text.
                        mResendCounter.remove(purchase);
                        CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(),throughCargo);

                        CGError error = CGError.UnsuccessfulPaymentResponsedata;
                        error.setPaymentError(paymentError);

                        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").eventParams(params.toString()).currentState("fail").errorCode(error.getErrCode()).logs(String.format("Google iab Failed to send request from dd payment server ,response:%s--sku:%s--orderid:%s---through_cargo:%s --- uid:%s",response!=null?response.toString():"null",purchase.getSku(),purchase.getOrderId(),finalThroughCargo,user!=null?user.getUid():"null")).build());
                        if (response != null) {
                            error.setExtra(response.toString());
                        }
                        if (mDelegate != null) {
                            mDelegate.onPurchaseError(error);
                        }
                        VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+error.toJsonString(),0);
                    }
                } catch (JSONException e) {
                    mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").eventParams(params.toString()).currentState("fail").logs("Send request failed, try to re-send").build());
                    e.printStackTrace();
                    sendRequest(purchase, sendByThis);
                }finally {
                    long requestFinishTs = System.currentTimeMillis();
                    int costMs = (int) ( requestFinishTs - requestTs);
                    // response.length() is the number of top-level keys in the answer.
                    CGRum.getInstance().traceServiceMonitoring("google-iab-request", requestURL, "success", costMs, 0, response.length(),"", requestId, "sdk",requestTs,requestFinishTs,response != null ? response.toString():"null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.m).methodName("sendRequest").eTag("payment-server-to-sdk-callback-buy").eventParams(params.toString()).currentState("fail").logs("Send request failed, try to re-send\n,detail:" + error.getMessage()).build());
                // Retries at once, with no delay; the count stops it after three attempts.
                sendRequest(purchase, sendByThis);
                long requestFinishTs = System.currentTimeMillis();
                int costMs = (int) (requestFinishTs - requestTs);
                CGRum.getInstance().traceServiceMonitoring("google-iab-request", requestURL, "failure", costMs, 0, 0,"", requestId, "sdk",requestTs,requestFinishTs,String.format("failure:%s",error.toString()));

            }
        });
        NetworkUtils.add(request);
    }
    /**
     * The caller has already deleted the row, so a client that is not ready ends with an error for
     * the game. Otherwise, on a new thread, consumable in-app products and test-listed products
     * are consumed; subscriptions and non-consumable in-app products are acknowledged.
     */
    private void consumePurchase(final Purchase purchase, final JSONObject jsonObject, final String throughCargo) {
        if (billingClient== null || !billingClient.isReady()){
            CGError.PaymentError paymentError = new CGError.PaymentError(purchase.getSku(),throughCargo);
            CGError connectIab = CGError.GoogleBillingClientIsNull;
            connectIab.setPaymentError(paymentError);
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("consumePurchase").eTag("payment-system-to-sdk-callback-buy").currentState("fail").errorCode(connectIab.getErrCode()).logs("consumePurchase failed:"+connectIab.toJsonString()).build());
            mDelegate.onPurchaseError(connectIab);
            VerificationUtils.FunctionSendToPc("result","payment onPurchaseError:"+connectIab.toJsonString(),0);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sku = purchase.getSku();
                SkuDetails skuDetails = mSkuDetails.get(sku);
                // The type comes from the loaded details, so the purchase's SKU must be in
                // mSkuDetails.
                if (skuDetails.getType().equals(BillingClient.SkuType.INAPP) && !isNonConsumpProduct(sku)) {
                    consumeInApp(purchase, jsonObject,throughCargo);
                } else {
                    if (isTestNonConsumpCancelProduct(sku)){
                        consumeInApp(purchase,jsonObject,throughCargo);
                    }else {
                        consumeSubscription(purchase, jsonObject, throughCargo);
                    }
                }
            }
        }).start();


    }

    private void sendPurchaseLogToFacebook(String productId){
        // Uses the same micros-to-units rule as sendRequest: 990000 micros becomes "0.99".
        String amount = String.valueOf(Double.valueOf(mSkuDetails.get(productId).getPriceAmountMicros()) / 1000000);
        String currency = mSkuDetails.get(productId).getPriceCurrencyCode();
        HashMap<String, String> parameters = new HashMap<>();
        try {
            // Called by reflection on the Facebook helper's logPurchase(amount, currency, params);
            // when that module is absent the exception is only logged.
            ReflectionUtils.invokeInstanceMethod("com.caltanix.sdk.social.facebook.CGFacebookHelper",
                    "logPurchase",new Class[]{String.class,String.class, HashMap.class},new Object[]{amount, currency, parameters});
        }catch (Exception ex){
            mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.e).methodName("sendPurchaseLogToFacebook").eTag("payment-sdk-to-game-callback-buy").eventParams(productId).currentState("fail").logs(String.format("CGFacebookHelper module not support(%s)", ex.fillInStackTrace())).build());
        }
    }

    /**
     * Consumes asynchronously. On OK, the success callbacks go out only when the purchase has no
     * account id or its account id is the current user's uid. The purchase is logged to payment
     * data and, when enabled, to Facebook, and it leaves mPurchaseingList. A failure reports
     * GoogleBillingConsumeForInApp.
     */
    private void consumeInApp(final Purchase purchase, final JSONObject jsonObject, final String throughCargo) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("consumeInApp").eTag("payment-system-to-sdk-callback-buy").eventParams(purchase.toString()).logs("consumeInApp:" + purchase.getSku()).build());
        final String productId = purchase.getSku();
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    String accountIdentifiers = purchase.getAccountIdentifiers().getObfuscatedAccountId();
                    // A purchase made under another account id is still consumed and logged, but
                    // the game gets no success callback for it.
                    if (!TextUtils.isEmpty(accountIdentifiers) && accountIdentifiers.equals(ContextConstantUtils.getCurrentUser().getUid())){
                        mDelegate.onPurchaseSuccess(productId,throughCargo);
                        mDelegate.OnPurchaseSuccessWithOrderId(productId, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    }else if (TextUtils.isEmpty(accountIdentifiers)){
                        mDelegate.onPurchaseSuccess(productId,throughCargo);
                        mDelegate.OnPurchaseSuccessWithOrderId(productId, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                    }
                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseSuccess productId:%s,through carog:%s", productId,throughCargo), 1);
                    try {
                        jsonObject.put("type", "googleiap");
                        SkuDetails skuDetails = mSkuDetails.get(purchase.getSku());
                        jsonObject.put("title",skuDetails.getTitle());
                        jsonObject.put("product_type", skuDetails.getType());
                        CGDataControl.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, jsonObject,null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mIsFacebookPurchase) {
                        if (mSkuDetails.containsKey(purchase.getSku())) {
                            // The server's answer decides: a purchase it marks as a test is logged
                            // only for white-listed uids.
                            if (isSendFbPurchaseLog(jsonObject)) {
                                sendPurchaseLogToFacebook(productId);
                            }
                        }
                    }

                    if (mPurchaseingList != null && mPurchaseingList.size() > 0) {
                        mPurchaseingList.remove(purchaseToken);
                    }
                }else {
                    String responseMsg = billingResult.getDebugMessage();
                    // The failure names the last buy()'s product, not this purchase's SKU.
                    CGError.PaymentError paymentError = new CGError.PaymentError(mBuyProductid, throughCargo);
                    CGError error = CGError.GoogleBillingConsumeForInApp;
                    error.setExtra(String.format("consume fail,code:%d,msg:%s",responseCode,TextUtils.isEmpty(responseMsg)? "":responseMsg));
                    error.setPaymentError(paymentError);
                    mDelegate.onPurchaseError(error);
                    logDetailHint(responseCode);
                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseError: %s", error.toJsonString()), 0);
                    JSONObject detailJson = new JSONObject();
                    try {
                        detailJson.put("error_original", "google");
                        detailJson.put("errorMessage", error.toJsonString());
                        detailJson.put("type", "googleiap");
                        detailJson.put("throughCargo", throughCargo);
                        CGDataControl.logPayment(mBuyProductid, "", throughCargo, null ,detailJson);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Acknowledges only purchases that are purchased and not yet acknowledged. A pending or
     * already acknowledged purchase gets no acknowledge call and no callback. On OK the game gets
     * both success callbacks and the purchase is logged like an in-app one.
     */
    private void consumeSubscription(final Purchase purchase, final JSONObject jsonObject, final String throughCargo) {
        mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("consumeSubscription").eTag("payment-system-to-sdk-callback-buy").eventParams(purchase.toString()).logs("consumeSubscription:" + purchase.getSku()).build());
        final String productId = purchase.getSku();
        String purchaseToken = purchase.getPurchaseToken();
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                int responseCode = billingResult.getResponseCode();
                                if (responseCode == BillingClient.BillingResponseCode.OK) {
                                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseSuccess productId:%s,through carog:%s", productId,throughCargo), 1);
                                    mDelegate.onPurchaseSuccess(productId,throughCargo);
                                    mDelegate.OnPurchaseSuccessWithOrderId(productId, purchase.getAccountIdentifiers().getObfuscatedProfileId());
                                    try {
                                        jsonObject.put("type", "googleiap");
                                        CGDataControl.logPayment(purchase.getSku(), purchase.getOrderId(), throughCargo, jsonObject,null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (mIsFacebookPurchase) {
                                        if (mSkuDetails.containsKey(purchase.getSku())) {
                                            if (isSendFbPurchaseLog(jsonObject)) {
                                                sendPurchaseLogToFacebook(productId);
                                            }else {
                                                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("consumeSubscription").eTag("payment-system-to-sdk-callback-buy").eventParams(purchase.toString()).logs(String.format("facebook LogPurchase not send sku:%s",productId)).build());
                                            }
                                        }
                                    }
                                    if (mPurchaseingList != null && mPurchaseingList.size() > 0) {
                                        mPurchaseingList.remove(purchaseToken);
                                    }
                                } else {
                                    CGError error = CGError.GoogleBillingConsumeForSub;
                                    String responseMsg = billingResult.getDebugMessage();
                                    error.setExtra(String.format("consume fail,code:%d,msg:%s",responseCode,TextUtils.isEmpty(responseMsg)? "":responseMsg));
                                    error.setPaymentError(new CGError.PaymentError(purchase.getSku(), throughCargo));
                                    mDelegate.onPurchaseError(error);
                                    logDetailHint(responseCode);
                                    VerificationUtils.FunctionSendToPc("result", String.format("payment onPurchaseError: %s", error.toJsonString()), 0);
                                    JSONObject detailJson = new JSONObject();
                                    try {
                                        detailJson.put("error_original", "google");
                                        detailJson.put("errorMessage", error.toJsonString());
                                        detailJson.put("type", "googleiap");
                                        detailJson.put("throughCargo", throughCargo);
                                        CGDataControl.logPayment(mBuyProductid, "", throughCargo, null ,detailJson);
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        }
    }


    @ApiAnnotation(clazz = "CGGoogleiabHelper")
    public void onCheckOnGoingSubscriptOrders(){
        onGoingOrders = null;
        if (mNonConsumpProductIdsFormGame != null && mNonConsumpProductIdsFormGame.size() >= 0){
            mAtomicInteger = new AtomicInteger(0);
            checkOngoingPurchases(BillingClient.SkuType.SUBS,true);
            checkOngoingPurchases(BillingClient.SkuType.INAPP,true);

        }else{
            mAtomicInteger = new AtomicInteger(1);
            checkOngoingPurchases(BillingClient.SkuType.SUBS,true);
        }
    }

    @Override
    public void onDestroy() {
        if (billingClient != null && billingClient.isReady()) {
            try{
                billingClient.endConnection();
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }finally {
                mHelperStarted = false;
                billingClient = null;
            }
        }
    }

    /**
     * A purchase the server did not mark as a test (is_test other than 1, or missing) is always
     * logged. A test purchase is logged only when the white-list text contains the quoted uid:
     * with the list ["u1","u2"] and uid u1, the search for "u1" with its quotes matches. An
     * unreadable is_test counts as not a test.
     */
    private boolean isSendFbPurchaseLog(JSONObject subPurchaseJson){
        boolean isTest = false;
        boolean isSend = false;
        if (subPurchaseJson.has("is_test")){
            try {
                isTest = subPurchaseJson.getInt("is_test") == 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!isTest) isSend = true;
        else {
            UserInfo currentUser = ContextConstantUtils.getCurrentUser();
            String uid = currentUser == null ? "":currentUser.getUid();
            if (mFbLogPurchaseTestList == null) {
                isSend = false;
            } else if (mFbLogPurchaseTestList.contains(String.format("\"%s\"",uid))){
                isSend = true;
                mLogUtil.logToTerminal(mLogUtil.setBuilder().logType(CGLog.LogType.rum).logLevel(CGLog.LogLevel.d).methodName("isSendFbPurchaseLog").eTag("payment-system-to-sdk-callback-buy").eventParams(subPurchaseJson.toString()).logs(String.format("facebook LogPurchase send in the test list uid:%s",uid)).build());
            }
        }
        return isSend;
    }

    @Override
    public void onUserLogin(String uid) {
        if (!TextUtils.isEmpty(uid))
            mUid = uid;
    }

    /**
     * Writes a terminal hint for the billing response code and changes no state. Code 0 writes
     * nothing, and codes without a case get the unknown-error text.
     */
    private void logDetailHint(int responseCode){
        if (responseCode == 0) return;
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("google pay error hint! error code: ").append(responseCode).append(" ， error reason: ");
        String errorReaon;
        switch (responseCode){
            case 1:
                errorReaon = "user pressed back or canceled a dialog";
                break;
            case -1:
                errorReaon = "play store service is not connected now,  \n it could Play Store have been updated in the background while your app was still running, please try again later.";
                break;
            case 2:
                errorReaon = "\n an error occurs in relation to the devices network connectivity, please check your device.";
                break;
            case 3:
                errorReaon = "\n the version for the Billing API is not supported for the requested type " +
                        " or the user is not eligible for in-app billing.";
                break;
            case 4:
                errorReaon = "the user attempts to purchases a product that is not available for purchase," +
                        "\nplease checkthe if product ID in your REQUEST_PURCHASE request is misspelled," +
                        "\nor the product is not published in the application's product list";
                break;
            case 5:
                errorReaon ="the user are trying to send in-app billing request, " +
                        "\nbut the application is not yet in its listing announcement com.Android.Vending.BILLING permissions." +
                        "\nOr the application was not signed correctly, or that user sent a malformed request, " +
                        "\nsuch as a request that lacks a Bundle key or that uses an unrecognized request type";
                break;
            case 6:
                errorReaon = "an error occurs during the API action being executed, " +
                            "\nif you try to buy an item yourself, which Google Wallet does not allow.";
                break;
            case 7:
                errorReaon = "the user attempts to purchases an item that they already own," +
                        "\nplease try restart the game to get the item";
                break;
            case 8:
                errorReaon = "the user attempts to consume an item that they do not currently own，" +
                        "\nplease check if there are unfinished orders.";
                break;
            case -2:
                errorReaon = "requested feature is not supported by Play Store on the current device, \nplease try to update google service";
                break;
            case -3:
                errorReaon = "\n the request has reached the maximum timeout before Google Play responds.";
                break;
            default:
                errorReaon = "unknown error";
                break;
        }
        sBuilder.append(errorReaon);
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d).logs(sBuilder.toString()).build());

    }

}
