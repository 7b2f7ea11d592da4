package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's BillingClient (the Play Store's billing service is not here):
 * the device's Play Store with the app's catalog, the products of {@link #STORE_FILE}, and the
 * account's country. Answers come on the main thread, as the library's do.
 *
 * <p>The store takes no payment: a purchase flow launches and ends unpaid, the app hearing
 * USER_CANCELED. Only test code may make it complete, by setting the private {@code paid} flag
 * (reflection); nothing a run, a setting or the host can reach sets it. A completed purchase is
 * owned by the account until it is consumed; its JSON is signed with HMAC-SHA256 (Base64) keyed by
 * the store file's license_key, which the publisher's server also holds.
 */
public class BillingClient {

    public static final String STORE_FILE = "stubs/billing/play_store.json";

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Whether the payment sheet gets paid. Never set outside the tests. */
    private static boolean paid;
    /** The account's purchases by token, and each one's product type. */
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final Map<String, String> ownedType = new LinkedHashMap<>();

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.packageName = context.getPackageName();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, and build() never checks that it was called, whereas the library's
         * build() throws IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static JSONObject store() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(STORE_FILE)), StandardCharsets.UTF_8));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub never calls onBillingServiceDisconnected, which the library calls when its
     * connection to the Play Store drops; here readiness ends only with endConnection().
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        BillingResult answer;
        try {
            store();
            ready = true;
            answer = result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            answer = result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store unavailable: " + e.getMessage());
        }
        final BillingResult finalAnswer = answer;
        main.post(() -> stateListener.onBillingSetupFinished(finalAnswer));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        BillingResult answer = result(BillingResponseCode.OK, "");
        try {
            JSONArray products = store().getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (params.skus.contains(product.getString("productId")) && product.getString("type").equals(params.type)) {
                    details.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            answer = result(BillingResponseCode.ERROR, e.getMessage());
        }
        final BillingResult finalAnswer = answer;
        main.post(() -> detailsListener.onSkuDetailsResponse(finalAnswer, details));
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
                if (type.equals(ownedType.get(entry.getKey()))) {
                    purchases.add(purchase(entry.getValue()));
                }
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), purchases);
    }

    /**
     * Shows the payment sheet for the product. Unpaid, the sheet closes and the app hears
     * USER_CANCELED; paid (tests only), the account owns a new purchase and the app hears OK with it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        if (params.skuDetails == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "No product");
        }
        final String sku = params.skuDetails.getSku();
        final String type = params.skuDetails.getType();
        synchronized (owned) {
            for (JSONObject purchase : owned.values()) {
                if (sku.equals(purchase.optString("productId"))) {
                    main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null));
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The purchase was not paid."), null));
            return result(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (params.obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", params.obfuscatedAccountId);
            }
            if (params.obfuscatedProfileId != null) {
                json.put("obfuscatedProfileId", params.obfuscatedProfileId);
            }
            synchronized (owned) {
                owned.put(json.getString("purchaseToken"), json);
                ownedType.put(json.getString("purchaseToken"), type);
            }
            final List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase(json));
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), purchases));
            return result(BillingResponseCode.OK, "");
        } catch (Exception e) {
            return result(BillingResponseCode.ERROR, e.getMessage());
        }
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult answer;
        synchronized (owned) {
            boolean had = ready && owned.remove(params.purchaseToken) != null;
            ownedType.remove(params.purchaseToken);
            answer = had ? result(BillingResponseCode.OK, "") : result(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED, "Item is not owned.");
        }
        main.post(() -> consumeListener.onConsumeResponse(answer, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        BillingResult answer = result(ready ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED, "Item is not owned.");
        synchronized (owned) {
            JSONObject purchase = owned.get(params.purchaseToken);
            if (ready && purchase != null) {
                try {
                    purchase.put("acknowledged", true);
                    answer = result(BillingResponseCode.OK, "");
                } catch (Exception e) {
                    answer = result(BillingResponseCode.ERROR, e.getMessage());
                }
            }
        }
        final BillingResult finalAnswer = answer;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener configListener) {
        BillingResult answer;
        BillingConfig config = null;
        try {
            config = new BillingConfig(store().getString("country"));
            answer = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
        } catch (Exception e) {
            answer = result(BillingResponseCode.ERROR, e.getMessage());
        }
        final BillingResult finalAnswer = answer;
        final BillingConfig finalConfig = finalAnswer.getResponseCode() == BillingResponseCode.OK ? config : null;
        main.post(() -> configListener.onBillingConfigResponse(finalAnswer, finalConfig));
    }

    /** The purchase as the app receives it: its JSON and the store's signature of it. */
    private static Purchase purchase(JSONObject json) {
        try {
            String text = json.toString();
            Mac mac = Mac.getInstance("HmacSHA256");
            // The library's purchase signatures are SHA1withRSA, checked with the app's Base64
            // public license key; this HMAC can be checked only by someone holding the same
            // license_key.
            mac.init(new SecretKeySpec(store().getString("license_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return new Purchase(text, signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
