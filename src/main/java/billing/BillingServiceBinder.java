package billing;

import android.os.Bundle;
import android.os.RemoteException;

// The calls the billing plugin makes on the store's service (in-app billing v3, type "inapp").
public interface BillingServiceBinder extends BillingInterface {
	/** The store's billing configuration; INTENT_V2_SUPPORT tells whether getBuyIntentV2 may be used. */
	Bundle isBillingSupported() throws RemoteException;

	/** RESPONSE_CODE and, when it is 0, BUY_INTENT: the store's payment screen for productId. */
	Bundle getBuyIntent(String packageName, String productId) throws RemoteException;

	/** As getBuyIntent, for stores that support the v2 buy intent. */
	Bundle getBuyIntentV2(String packageName, String productId) throws RemoteException;

	/** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_CONTINUATION_TOKEN for the next page. */
	Bundle getPurchases(String packageName, String continuationToken) throws RemoteException;

	/** The store's response code: 0 when the purchase was consumed. */
	int consumePurchase(String packageName, String purchaseToken) throws RemoteException;
}
