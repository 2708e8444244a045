/*
 * Stand-in for the store app's billing service (Cafebazaar), which is not rebuilt here: a binder
 * that answers the store side of billing.IInAppBillingService over the Parcel layout that
 * BillingServiceProxy writes, and plays the store's buy screen. It answers unpaid: nothing is
 * owned and a buy screen comes back cancelled. Only a test's own call to reportPurchase makes the
 * next buy screen for a product report a purchase.
 */
package billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoreBillingStub extends Binder {
	public static final String PACKAGE = "com.farsitel.bazaar";
	public static final String BIND_ACTION = "ir.cafebazaar.pardakht.InAppBillingService.BIND";
	public static final String BUY_ACTION = "ir.cafebazaar.pardakht.BUY";

	/** Whether the store says it supports the v2 buy intent. */
	public boolean intentV2Supported = true;
	/** Purchases owned: token to product. */
	private final Map<String, String> owned = new LinkedHashMap<>();
	/** Products whose next buy screen reports a purchase: product to token. */
	private final Map<String, String> reported = new LinkedHashMap<>();
	/** The buy transactions seen, by name: what a test checks the v2 choice with. */
	public final ArrayList<String> buyCalls = new ArrayList<>();

	/** A test's own call: the next buy screen for productId reports a purchase with this token. */
	public synchronized void reportPurchase(String productId, String token) {
		reported.put(productId, token);
	}

	/** The store's buy screen for an intent that getBuyIntent handed out. */
	public synchronized Instrumentation.ActivityResult answer(Intent buyIntent) {
		String productId = buyIntent.getStringExtra("productId");
		String token = reported.remove(productId);
		if (token == null) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		owned.put(token, productId);
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson(productId, token));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
		if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) return false;
		data.enforceInterface(IInAppBillingService.DESCRIPTOR);
		if (data.readInt() != IInAppBillingService.API_VERSION) return false;
		Bundle result = new Bundle();
		switch (code) {
			case IInAppBillingService.TRANSACTION_getPurchaseConfig:
				result.putBoolean("INTENT_V2_SUPPORT", intentV2Supported);
				break;
			case IInAppBillingService.TRANSACTION_getBuyIntent:
			case IInAppBillingService.TRANSACTION_getBuyIntentV2: {
				data.readString();
				String productId = data.readString();
				buyCalls.add(code == IInAppBillingService.TRANSACTION_getBuyIntent ? "getBuyIntent" : "getBuyIntentV2");
				if (owned.containsValue(productId)) {
					result.putInt("RESPONSE_CODE", 7);
				} else {
					result.putInt("RESPONSE_CODE", 0);
					result.putParcelable("BUY_INTENT", new Intent(BUY_ACTION).setPackage(PACKAGE).putExtra("productId", productId));
				}
				break;
			}
			case IInAppBillingService.TRANSACTION_getPurchases: {
				data.readString();
				data.readString();
				// One purchase a page, so that more than one is read through continuation tokens.
				String continuation = data.readString();
				int index = continuation == null ? 0 : Integer.parseInt(continuation);
				ArrayList<String> page = new ArrayList<>();
				ArrayList<Map.Entry<String, String>> all = new ArrayList<>(owned.entrySet());
				if (index < all.size()) page.add(purchaseJson(all.get(index).getValue(), all.get(index).getKey()));
				result.putInt("RESPONSE_CODE", 0);
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", page);
				if (index + 1 < all.size()) result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(index + 1));
				break;
			}
			case IInAppBillingService.TRANSACTION_consumePurchase: {
				data.readString();
				String token = data.readString();
				reply.writeNoException();
				// 8: the item is not owned.
				reply.writeInt(owned.remove(token) != null ? 0 : 8);
				return true;
			}
			default:
				return false;
		}
		reply.writeNoException();
		reply.writeTypedObject(result, 0);
		return true;
	}

	private static String purchaseJson(String productId, String token) {
		try {
			return new JSONObject().put("productId", productId).put("purchaseToken", token).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
