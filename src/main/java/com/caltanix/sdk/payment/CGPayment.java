/*
 * One eagerly created instance holds a map of helpers keyed by lower-cased adapter name, the
 * game's delegate, three optional callbacks and a cached thread pool. initialize must run first:
 * for each adapter name it builds a class name, gets the helper through its static getInstance by
 * reflection, initializes it with the whole module config and registers it. A helper that fails is
 * logged and skipped without stopping the others. Helpers then read the delegate and callbacks
 * through the getters, deliver events through sendResultToDelegate and run work through
 * addThreadPool.
 */
package com.caltanix.sdk.payment;

import com.caltanix.sdk.BaseModule;
import com.caltanix.sdk.CGError;
import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.CGLogUtil;
import com.caltanix.sdk.utils.ReflectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The payment module (built by CGDataControl from the "payment" config). It starts every helper
 * the config lists under "adapters" ("cdkey" gives com.caltanix.sdk.payment.cdkey.CGCdkeyHelper)
 * with the module's config, and holds the game's payment delegate and callbacks, which the helpers
 * report through.
 */
public class CGPayment extends BaseModule {

    private static final String LOG_TAG = CGPayment.class.getSimpleName();
    /**
     * Renders as "8.5.6.0.0".
     */
    private static final String SUB_MODULE_VERSION = String.format("%s.%s", "8.5.6.0", 0);
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final CGPayment instance = new CGPayment();
    private static CGLogUtil mLogUtil = new CGLogUtil("payment", LOG_TAG);

    /**
     * Keyed by lower-cased adapter name; a duplicate name is initialized again and replaces the
     * earlier entry.
     */
    private final Map<String, BasePaymentHelper> paymentHelpers = new HashMap<>();
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private PaymentDelegate delegate;
    private CheckOnGoingSubScriptOrderErrorDelegate checkOnGoingSubScriptOrderErrorDelegate;
    private NonPreOrderPurchasesCallback nonPreOrderPurchasesCallback;
    private UnfetchedProductResponseCallback unfetchedProductResponseCallback;

    public static CGPayment getInstance() {
        return instance;
    }

    private CGPayment() {}

    /** What the game is told about a purchase. */
    public interface PaymentDelegate {
        void OnPurchaseSuccessWithOrderId(String productId, String providerOrderId);

        void onCheckOnGoingSubScriptOrder(String jsonStr);

        void onCreateOrderIdComplete(String productId, String providerOrderId, String throughCargo);

        void onInitializeError(CGError error);

        void onInitializeSuccess(String message);

        void onOrderInfoError(CGError error);

        void onOrderInfoSuccess(String throughCargo, String productId);

        void onPurchaseError(CGError error);

        void onPurchaseSuccess(String productId, String throughCargo);
    }

    public interface CheckOnGoingSubScriptOrderErrorDelegate {
        void onCheckOnGoingSubScriptOrderError(CGError error);
    }

    public interface NonPreOrderPurchasesCallback {
        void onNonPreOrderPurchasesCallback(List<String> list);
    }

    public interface UnfetchedProductResponseCallback {
        void onUnfetchedProductResponse(String error);
    }

    public interface FetchStoreCountryCodeListener {
        void onFetchStoreCountryCodeComplete(String countryCode);
    }

    /** Answer of the through-cargo upload: the provider order id, or why there is none. */
    public interface ThroughCargoUploadCallback {
        void fail(CGError error);

        void success(String data);
    }

    /** Where a purchase was started from. */
    public enum PaymentClickType {
        normal
    }

    /** The delegate event sendResultToDelegate delivers. */
    public enum ResultType {
        ONCREATEORDERIDCOMPLETE
    }

    @Override
    public void initialize(JSONObject config) throws Exception {
        mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                .logs(String.format("Module:%s,Version:%s", LOG_TAG, SUB_MODULE_VERSION)).build());
        // getJSONArray throws when "adapters" is missing or not an array, so initialize fails
        // before moduleInitialized is set.
        JSONArray adapters = config.getJSONArray("adapters");
        for (int i = 0; i < adapters.length(); i++) {
            // Locale.ROOT keeps lower-casing independent of the device language, so the same
            // config gives the same class name everywhere.
            String helperName = adapters.getString(i).toLowerCase(Locale.ROOT);
            try {
                // An empty name makes charAt(0) throw, and the catch below skips it like any other
                // failed helper.
                String className = String.format("com.caltanix.sdk.payment.%s.CG%s%sHelper", helperName,
                        Character.toUpperCase(helperName.charAt(0)), helperName.substring(1));
                // The class must have a static getInstance returning a BasePaymentHelper; a
                // missing class, a missing method or a wrong type lands in the catch and the
                // helper is skipped.
                BasePaymentHelper helper = (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
                // Each helper receives the whole payment config, not a block of its own.
                helper.initialize(config);
                // Registered only after initialize returns, so a helper whose initialize throws is
                // never in the map.
                paymentHelpers.put(helperName, helper);
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.d)
                        .logs("Enabled payment helper: " + helperName).build());
            } catch (Exception e) {
                mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                        .logs("Payment helper " + helperName + " not started: " + e).build());
            }
        }
        // Set even when every helper failed; only a missing or malformed adapters list keeps it
        // false.
        moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    public void setDelegate(PaymentDelegate delegate) {
        this.delegate = delegate;
    }

    public PaymentDelegate getDelegate() {
        return delegate;
    }

    public CheckOnGoingSubScriptOrderErrorDelegate getCheckOnGoingSubScriptOrderErrorDelegate() {
        return checkOnGoingSubScriptOrderErrorDelegate;
    }

    public NonPreOrderPurchasesCallback getNonPreOrderPurchasesCallback() {
        return nonPreOrderPurchasesCallback;
    }

    public UnfetchedProductResponseCallback getUnfetchedProductResponseCallback() {
        return unfetchedProductResponseCallback;
    }

    public void setCheckOnGoingSubScriptOrderErrorDelegate(CheckOnGoingSubScriptOrderErrorDelegate delegate) {
        this.checkOnGoingSubScriptOrderErrorDelegate = delegate;
    }

    public void setNonPreOrderPurchasesCallback(NonPreOrderPurchasesCallback callback) {
        this.nonPreOrderPurchasesCallback = callback;
    }

    public void setUnfetchedProductResponseCallback(UnfetchedProductResponseCallback callback) {
        this.unfetchedProductResponseCallback = callback;
    }

    /** Hands the event to the delegate on the UI thread; nothing happens without a delegate. */
    public void sendResultToDelegate(final ResultType type, final String productId, final String providerOrderId, final String throughCargo) {
        // Read once into a local, so the Runnable calls the delegate present at this call even if
        // setDelegate changes it before the UI thread runs.
        final PaymentDelegate target = delegate;
        if (target == null) {
            mLogUtil.logToTerminal(mLogUtil.setTerminalBuilder().logLevel(CGLog.LogLevel.e)
                    .logs("No payment delegate for " + type).build());
            return;
        }
        // runOnUiThread runs the Runnable at once when already on the UI thread and queues it
        // otherwise.
        ContextConstantUtils.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ONCREATEORDERIDCOMPLETE is the only type and maps to onCreateOrderIdComplete
                // with all three values passed in.
                if (type == ResultType.ONCREATEORDERIDCOMPLETE) {
                    target.onCreateOrderIdComplete(productId, providerOrderId, throughCargo);
                }
            }
        });
    }

    /** Runs the task on the module's background threads. */
    public void addThreadPool(Runnable task) {
        // Returns at once while the task runs on a pooled thread; results meant for the game go
        // back through sendResultToDelegate, which moves them to the UI thread.
        threadPool.execute(task);
    }
}
