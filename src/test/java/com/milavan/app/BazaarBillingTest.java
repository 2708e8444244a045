/*
 * Each test launches MainActivity through ShellStart.launch, which binds a new StoreBillingStub as
 * the store's service, so store state does not carry from one test to the next. Page calls go in
 * as bridge messages, and the scripts the WebView evaluates come back as the replies the
 * assertions search. A purchase opens the store's screen for a result, which the tests answer with
 * receiveResult. The tests also check the single binding the activity holds and its end on
 * destroy, and what happens when the store disconnects, dies or cannot be bound.
 */
package com.milavan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import billing.StoreBillingStub;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** BazaarBilling's methods through the store's billing service, with the store a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BazaarBillingTest {
    /**
     * Kept so the lifecycle test can pause, stop and destroy the activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Records the service connections bound and unbound, which the binding tests count.
     */
    ShadowApplication device;

    @Before
    public void start() {
        controller = ShellStart.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        device = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * The list of scripts is joined by toString, so assertions match substrings of all the replies
     * at once.
     */
    String call(String method, String options) {
        return ShellStart.call(activity, "BazaarBilling", method, options).toString();
    }

    /** The store's buy screen that a purchase opened, answered with resultCode and data. */
    String answerScreen(int resultCode, Intent data) {
        // get (not peek) removes the screen from the queue, so the next purchase's screen is the
        // next one found.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(screen, resultCode, data);
        // Runs the looper until a script with the purchase method name reaches the page, which is
        // the purchase's reply.
        return ShellStart.settle(activity, "\"methodName\":\"purchase\"").toString();
    }

    String buy(String productId) {
        call("purchase", "{\"productId\":\"" + productId + "\"}");
        // peek leaves the screen queued for answerScreen to take and answer.
        Intent screen = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult answer = ShellStart.store.answer(screen);
        return answerScreen(answer.getResultCode(), answer.getResultData());
    }

    @Test
    public void purchaseBuysOneAtATimeThroughTheStoresScreen() {
        // A call without productId is rejected before any screen opens.
        assertTrue(call("purchase", "{}").contains("\"message\":\"MISSING_PRODUCT_ID\""));
        ShellStart.store.reportPurchase("coins", "t1");
        call("purchase", "{\"productId\":\"coins\"}");
        // Purchase screens use request code 61001.
        assertEquals(61001, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        // With v2 supported, getBuyIntentV2 is the only buy call made.
        assertEquals(List.of("getBuyIntentV2"), ShellStart.store.buyCalls);
        // While the coins screen is still open, a second purchase is rejected rather than queued.
        assertTrue(call("purchase", "{\"productId\":\"gems\"}").contains("\"message\":\"PURCHASE_IN_PROGRESS\""));
        Instrumentation.ActivityResult answer = ShellStart.store.answer(shadowOf(activity).peekNextStartedActivityForResult().intent);
        assertTrue(answerScreen(answer.getResultCode(), answer.getResultData()).contains("\"data\":{\"productId\":\"coins\",\"purchaseToken\":\"t1\"}"));

        // Once coins has been bought, buying it again is rejected as owned.
        assertTrue(call("purchase", "{\"productId\":\"coins\"}").contains("\"message\":\"ITEM_ALREADY_OWNED\""));
        // Turning off v2 support makes the plugin fall back to getBuyIntent, as the last assertion
        // checks.
        ShellStart.store.intentV2Supported = false;
        assertTrue(buy("gems").contains("\"message\":\"PURCHASE_CANCELLED\""));
        assertEquals("getBuyIntent", ShellStart.store.buyCalls.get(ShellStart.store.buyCalls.size() - 1));
    }

    @Test
    public void purchaseResultsThatAreNoPurchaseReject() {
        // A new purchase is started before each answer, because each answer ends the purchase in
        // progress.
        call("purchase", "{\"productId\":\"coins\"}");
        // RESULT_OK with response 0 but no purchase data is still rejected; response 7 maps to
        // ITEM_ALREADY_OWNED, and any other code, such as 6, gives PURCHASE_FAILED_ followed by
        // the code.
        assertTrue(answerScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)).contains("\"message\":\"NO_PURCHASE_DATA\""));
        call("purchase", "{\"productId\":\"coins\"}");
        assertTrue(answerScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)).contains("\"message\":\"ITEM_ALREADY_OWNED\""));
        call("purchase", "{\"productId\":\"coins\"}");
        assertTrue(answerScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6)).contains("\"message\":\"PURCHASE_FAILED_6\""));
        call("purchase", "{\"productId\":\"coins\"}");
        assertTrue(answerScreen(Activity.RESULT_CANCELED, null).contains("\"message\":\"PURCHASE_CANCELLED\""));
    }

    @Test
    public void getPurchasesFollowsTheStoresPagesAndConsumeUsesAPurchaseUp() {
        ShellStart.store.reportPurchase("coins", "t1");
        ShellStart.store.reportPurchase("gems", "t2");
        buy("coins");
        buy("gems");
        // Purchases are listed in the order they were bought, each as productId and purchaseToken.
        assertTrue(call("getPurchases", "{}").contains("\"purchases\":[{\"productId\":\"coins\",\"purchaseToken\":\"t1\"},{\"productId\":\"gems\",\"purchaseToken\":\"t2\"}]"));
        assertTrue(call("consume", "{}").contains("\"message\":\"MISSING_TOKEN\""));
        assertTrue(call("consume", "{\"purchaseToken\":\"t1\"}").contains("\"data\":{\"consumed\":true}"));
        // Consuming the same token again succeeds with consumed false rather than rejecting, and
        // the consumed purchase drops out of the next listing.
        assertTrue(call("consume", "{\"purchaseToken\":\"t1\"}").contains("\"data\":{\"consumed\":false}"));
        assertTrue(call("getPurchases", "{}").contains("\"purchases\":[{\"productId\":\"gems\",\"purchaseToken\":\"t2\"}]"));
    }

    @Test
    public void storeIsDirectAndHasNoReviewScreen() {
        String store = call("getStore", "{}");
        assertTrue(store.contains("\"data\":{\"store\":\"direct\"}"));
        assertTrue(call("openStoreReview", "{}").contains("\"message\":\"STORE_REVIEW_UNAVAILABLE\""));
    }

    @Test
    public void callsWaitingForTheStoreShareOneBindingThatEndsWithTheActivity() {
        // Both calls are sent before either reply, so both wait on the binding at once.
        String first = ShellStart.send(activity, "{\"pluginId\":\"BazaarBilling\",\"methodName\":\"getPurchases\",\"options\":{}}");
        String second = ShellStart.send(activity, "{\"pluginId\":\"BazaarBilling\",\"methodName\":\"consume\",\"options\":{\"purchaseToken\":\"t\"}}");
        List<String> replies = ShellStart.settle(activity, second);
        // The replies may arrive in either order; if the first call's reply was not among the
        // scripts seen, settle waits for it too.
        if (!replies.toString().contains(first)) replies.addAll(ShellStart.settle(activity, first));
        assertTrue(replies.toString(), replies.toString().contains("\"consumed\":false") && replies.toString().contains("\"purchases\":[]"));
        // Two waiting calls produced exactly one bound connection.
        assertEquals(1, device.getBoundServiceConnections().size());
        ServiceConnection connection = device.getBoundServiceConnections().get(0);
        // Destroying the activity must unbind that same connection.
        controller.pause().stop().destroy();
        assertTrue(device.getUnboundServiceConnections().contains(connection));
    }

    String lastScript() {
        return shadowOf(activity.bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void withoutTheStoreCallsAreRejectedOnce() {
        ComponentName store = new ComponentName(StoreBillingStub.PACKAGE, "BillingService");
        call("getPurchases", "{}");
        ServiceConnection connection = device.getBoundServiceConnections().get(0);
        // The store's process dies: calls wait for it, then give up after fifteen seconds.
        connection.onServiceDisconnected(store);
        String waiting = ShellStart.send(activity, "{\"pluginId\":\"BazaarBilling\",\"methodName\":\"consume\",\"options\":{\"purchaseToken\":\"t\"}}");
        // The consume waits on the lost service, so nothing reaches the page yet.
        assertTrue(ShellStart.settle(activity, null).isEmpty());
        // On the looper's clock the call is still waiting after 14 seconds and is rejected by 15
        // seconds.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertFalse(lastScript().contains(waiting));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lastScript().contains(waiting) && lastScript().contains("\"message\":\"BAZAAR_UNAVAILABLE\""));

        // A dead binding releases the waiting purchase at once; a refused bind does too.
        call("getPurchases", "{}");
        // The new call bound again, so the latest connection is the live one.
        connection = device.getBoundServiceConnections().get(device.getBoundServiceConnections().size() - 1);
        connection.onServiceDisconnected(store);
        waiting = ShellStart.send(activity, "{\"pluginId\":\"BazaarBilling\",\"methodName\":\"purchase\",\"options\":{\"productId\":\"coins\"}}");
        // Lets the purchase reach its wait before the binding dies.
        ShellStart.settle(activity, null);
        connection.onBindingDied(store);
        List<String> released = ShellStart.settle(activity, waiting);
        assertTrue(released.toString().contains("\"message\":\"BAZAAR_UNAVAILABLE\""));
        // The released purchase is rejected only once; nothing repeats the rejection later.
        assertFalse(ShellStart.settle(activity, null).toString().contains("BAZAAR_UNAVAILABLE"));
        // With the bind action declared unbindable, a purchase is rejected at once instead of
        // waiting.
        device.declareActionUnbindable(StoreBillingStub.BIND_ACTION);
        assertTrue(call("purchase", "{\"productId\":\"coins\"}").contains("\"message\":\"BAZAAR_UNAVAILABLE\""));
    }
}
