package com.milavan.app;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import billing.BillingInterface;
import billing.BillingServiceBinder;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Capacitor bridge for in-app purchases through the Cafebazaar (or Myket) billing service,
 * bound via the store's {@code InAppBillingService.BIND} action.
 */
@CapacitorPlugin(name = "BazaarBilling")
public class BazaarBillingPlugin extends Plugin {

    private static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";
    private static final String MYKET_PACKAGE = "ir.mservices.market";
    private static final String BAZAAR_BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    private static final String MYKET_BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND";
    private static final int API_VERSION = 3;
    private static final String TYPE_INAPP = "inapp";
    private static final int BILLING_OK = 0;
    private static final int BILLING_USER_CANCELED = 1;
    private static final int BILLING_ITEM_ALREADY_OWNED = 7;
    /** Request code for the store's payment screen. */
    static final int PURCHASE_REQUEST_CODE = 61001;

    /**
     * The in-flight purchase the activity-result hook answers; only one at a time
     * (see {@link #purchase}).
     */
    private volatile PluginCall pendingPurchase;

    /** The store connection, created in {@link #load()}. */
    private BillingServiceConnection billing;

    @Override
    public void load() {
        final String action = isMyket() ? MYKET_BIND_ACTION : BAZAAR_BIND_ACTION;
        final Intent bind = new Intent(action).setPackage(storePackage());
        billing = new BillingServiceConnection(
                getContext(), bind, new PluginThreadExecutor(getBridge()));
    }

    @Override
    public void handleOnDestroy() {
        billing.disconnect();
    }

    /** {@code { store: 'direct', storeAppVersion? }}. */
    @PluginMethod
    public void getStore(PluginCall call) {
        JSObject result = new JSObject();
        result.put("store", "direct");
        String version = storeAppVersion();
        if (version != null) {
            result.put("storeAppVersion", version);
        }
        call.resolve(result);
    }

    /**
     * {@code { productId }} -> {@code { productId, purchaseToken }} (resolve) or reject.
     */
    @PluginMethod
    public void purchase(PluginCall call) {
        final String productId = call.getString("productId", null);
        if (productId == null || productId.isEmpty()) {
            call.reject("MISSING_PRODUCT_ID", null, (Exception) null);
            return;
        }
        // Only one purchase at a time.
        if (pendingPurchase != null) {
            call.reject("PURCHASE_IN_PROGRESS", null, (Exception) null);
            return;
        }
        call.setKeepAlive(true); // keep the call saved until the store screen returns
        pendingPurchase = call;
        billing.connect(
                new BillingCallback(this, call, productId),
                () -> failPurchase(call, "BAZAAR_UNAVAILABLE", null));
    }

    /** Asks the store whether it supports the v2 buy intent. */
    private static boolean supportsBuyIntentV2(final BillingInterface binder) {
        try {
            final Bundle supported = ((BillingServiceBinder) binder).isBillingSupported();
            return supported != null && supported.getBoolean("INTENT_V2_SUPPORT", false);
        } catch (Exception ignored) {
            return false; // probe failure -> fall back to the un-extended call
        }
    }

    /** Opens the store's payment screen from a BUY_INTENT that is an Intent or a PendingIntent. */
    private void openStoreScreen(final PluginCall call, final Object data) {
        try {
            final ComponentActivity activity = getActivity();
            if (data instanceof Intent) {
                activity.startActivityForResult((Intent) data, PURCHASE_REQUEST_CODE);
            } else if (data instanceof PendingIntent) {
                activity.startIntentSenderForResult(
                        ((PendingIntent) data).getIntentSender(),
                        PURCHASE_REQUEST_CODE,
                        new Intent(),
                        0,
                        0,
                        0,
                        lendForegroundToStore());
            } else {
                failPurchase(call, "NO_BUY_INTENT", null);
            }
        } catch (Exception e) {
            failPurchase(call, "PURCHASE_FAILED", e);
        }
    }

    /**
     * Start options for the store's payment screen on Android 14 and later, prepared by
     * {@link BackgroundStartHelper}; null on older versions.
     */
    private static Bundle lendForegroundToStore() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;
        final ActivityOptions options = ActivityOptions.makeBasic();
        BackgroundStartHelper.allowBackgroundActivityStart(options);
        return options.toBundle();
    }

    /** Takes the store screen's activity result and settles the pending purchase. */
    public void handlePurchaseResult(final int resultCode, final Intent data) {
        final PluginCall call = pendingPurchase;
        if (call == null) return;
        final Bundle extras = data != null ? data.getExtras() : null;
        final int code = extras != null ? responseCode(extras) : -1;
        if (resultCode == Activity.RESULT_OK && code == BILLING_OK && extras != null) {
            final String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
            if (purchaseData == null) {
                failPurchase(call, "NO_PURCHASE_DATA", null);
                return;
            }
            try {
                final JSObject purchase = purchaseFromJson(purchaseData);
                endPurchase(call);
                call.resolve(purchase);
            } catch (JSONException e) {
                failPurchase(call, "PURCHASE_DATA_PARSE_FAILED", e);
            }
            return;
        }
        if (code == BILLING_ITEM_ALREADY_OWNED) {
            failPurchase(call, "ITEM_ALREADY_OWNED", null);
        } else if (code == BILLING_USER_CANCELED || code <= 0) {
            failPurchase(call, "PURCHASE_CANCELLED", null);
        } else {
            failPurchase(call, "PURCHASE_FAILED_" + code, null);
        }
    }

    /** Clears the in-flight guard, keep-alive, and saved call for a finished call. */
    private void endPurchase(final PluginCall call) {
        if (pendingPurchase == call) pendingPurchase = null;
        call.setKeepAlive(false);
        getBridge().releaseCall(call);
    }

    /** endPurchase + reject — the one teardown for every purchase failure path. */
    private void failPurchase(final PluginCall call, final String code, final Exception error) {
        endPurchase(call);
        call.reject(code, null, error);
    }

    /** Maps a purchase-data JSON object (INAPP_PURCHASE_DATA / getPurchases item) -> productId + purchaseToken. */
    private static JSObject purchaseFromJson(final String json) throws JSONException {
        final JSONObject o = new JSONObject(json);
        final JSObject purchase = new JSObject();
        purchase.put("productId", o.optString("productId"));
        purchase.put("purchaseToken", o.optString("purchaseToken"));
        return purchase;
    }

    /** {@code { purchaseToken }} -> {@code { consumed }} (resolve) or reject. */
    @PluginMethod
    public void consume(PluginCall call) {
        final String token = call.getString("purchaseToken", null);
        if (token == null || token.isEmpty()) {
            call.reject("MISSING_TOKEN", null, (Exception) null);
            return;
        }
        billing.connect(
                new BillingCallback(this, token, call),
                new DeferredPluginTask(call, 0));
    }

    /** Rejects a call that found no store to bind: what consume and getPurchases answer then. */
    static void rejectUnavailable(final PluginCall call) {
        call.reject("BAZAAR_UNAVAILABLE", null, (Exception) null);
    }

    /** Consumes the token at the store; {@code consumed} is true when the store answered OK. */
    void doConsume(final String token, final PluginCall call, final BillingInterface binder) {
        try {
            final String pkg = getContext().getPackageName();
            int code = ((BillingServiceBinder) binder).consumePurchase(pkg, token);
            JSObject result = new JSObject();
            result.put("consumed", code == BILLING_OK);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("CONSUME_FAILED", null, e);
        }
    }

    /** {@code { purchases: [{ productId, purchaseToken }] }} (resolve) or reject. */
    @PluginMethod
    public void getPurchases(PluginCall call) {
        billing.connect(
                binder -> doGetPurchases(call, binder),
                new DeferredPluginTask(call, 1));
    }

    /** Lists the owned in-app purchases, following continuation tokens. */
    private void doGetPurchases(final PluginCall call, final BillingInterface binder) {
        try {
            JSONArray owned = new JSArray();
            String continuationToken = null;
            do {
                final String pkg = getContext().getPackageName();
                final Bundle result = ((BillingServiceBinder) binder).getPurchases(pkg, continuationToken);
                if (result == null || responseCode(result) != BILLING_OK) break;
                final ArrayList<String> dataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (dataList != null) {
                    for (String json : dataList) owned.put(purchaseFromJson(json));
                }
                continuationToken = result.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && !continuationToken.isEmpty());

            JSObject out = new JSObject();
            out.put("purchases", owned);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("GET_PURCHASES_FAILED", null, e);
        }
    }

    /** Opens the store's comment screen for this app; only available on Myket. */
    @PluginMethod
    public void openStoreReview(PluginCall call) {
        final String pkg = getContext().getPackageName();
        if (!isMyket()) {
            call.reject("STORE_REVIEW_UNAVAILABLE", null, (Exception) null);
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myket://comment?id=" + pkg))
                .setPackage(storePackage());
        getBridge().executeOnMainThread(() -> doOpenStoreReview(intent, call));
    }

    private void doOpenStoreReview(final Intent intent, final PluginCall call) {
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // The store may have no activity for the comment link.
            call.reject("BAZAAR_UNAVAILABLE", null, (Exception) null);
        }
    }

    /** Asks the store for a buy intent and hands it to {@link #openStoreScreen}. */
    void requestBuyIntent(final PluginCall call, final BillingInterface binder, final String productId) {
        try {
            final String pkg = getContext().getPackageName();
            final Bundle buy = supportsBuyIntentV2(binder)
                    ? ((BillingServiceBinder) binder).getBuyIntentV2(pkg, productId)
                    : ((BillingServiceBinder) binder).getBuyIntent(pkg, productId);
            final int code = buy != null ? responseCode(buy) : -1;
            if (code == BILLING_ITEM_ALREADY_OWNED) {
                failPurchase(call, "ITEM_ALREADY_OWNED", null);
                return;
            }
            if (code != BILLING_OK) {
                failPurchase(call, "BUY_INTENT_FAILED_" + code, null);
                return;
            }
            final Object intentObj = buy.get("BUY_INTENT");
            getBridge().executeOnMainThread(() -> openStoreScreen(call, intentObj));
        } catch (Exception e) {
            failPurchase(call, "PURCHASE_FAILED", e);
        }
    }

    /**
     * RESPONSE_CODE may come back as {@code Integer} or {@code Long}: peek the decoded Object.
     * Missing -> BILLING_OK, any other type -> -1.
     */
    private static int responseCode(final Bundle bundle) {
        final Object raw = bundle.get("RESPONSE_CODE");
        if (raw == null) return BILLING_OK;
        if (raw instanceof Integer) return (Integer) raw;
        if (raw instanceof Long) return ((Long) raw).intValue();
        return -1;
    }

    /** The store app's versionName, or null (not Myket / not installed). */
    private String storeAppVersion() {
        if (!isMyket()) return null;
        try {
            return getContext().getPackageManager()
                    .getPackageInfo(storePackage(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Package of the store to bind to. */
    private static String storePackage() {
        return isMyket() ? MYKET_PACKAGE : BAZAAR_PACKAGE;
    }

    /** Whether Myket is used instead of Cafebazaar. */
    private static boolean isMyket() {
        return false;
    }
}
