package billing;

import android.os.IBinder;

// The store's billing service as a connection hands it on: a local
// implementation, or BillingServiceProxy around the store's binder.
public interface IInAppBillingService extends BillingServiceBinder {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	int API_VERSION = 3;
	String TYPE_INAPP = "inapp";

	int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
	int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
	int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;
	int TRANSACTION_getBuyIntentV2 = IBinder.FIRST_CALL_TRANSACTION + 5;
	int TRANSACTION_getPurchaseConfig = IBinder.FIRST_CALL_TRANSACTION + 6;
}
