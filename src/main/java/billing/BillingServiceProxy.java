/*
 * Calls the store's billing service in another process through the binder held in remote. Each
 * call builds a request Parcel that starts with the interface token and API version, then appends
 * its arguments in the order the service reads them. It transacts with the call's code and reads
 * the reply. bundleReply does the Bundle calls and consumePurchase does the int call; both recycle
 * the request and reply Parcels whether the transaction succeeds or throws.
 */
package billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

// Calls the store's billing service across processes: each call writes the
// interface token and its arguments, transacts on remote and reads the reply.
public final class BillingServiceProxy implements IInAppBillingService {
	/**
	 * Must be set before any call, since every method transacts on it and a null remote throws
	 * NullPointerException.
	 */
	public IBinder remote;

	@Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public Bundle isBillingSupported() throws RemoteException {
		return bundleReply(TRANSACTION_getPurchaseConfig, request());
	}

	@Override
	public Bundle getBuyIntent(String packageName, String productId) throws RemoteException {
		return bundleReply(TRANSACTION_getBuyIntent, buyRequest(packageName, productId));
	}

	@Override
	public Bundle getBuyIntentV2(String packageName, String productId) throws RemoteException {
		return bundleReply(TRANSACTION_getBuyIntentV2, buyRequest(packageName, productId));
	}

	@Override
	public Bundle getPurchases(String packageName, String continuationToken) throws RemoteException {
		Parcel data = request();
		data.writeString(packageName);
		data.writeString(TYPE_INAPP);
		data.writeString(continuationToken);
		return bundleReply(TRANSACTION_getPurchases, data);
	}

	@Override
	public int consumePurchase(String packageName, String purchaseToken) throws RemoteException {
		Parcel data = request();
		data.writeString(packageName);
		data.writeString(purchaseToken);
		Parcel reply = Parcel.obtain();
		try {
			// Flag 0 makes a two-way call that blocks until the service replies; readException
			// rethrows any exception the service wrote before the int result is read.
			remote.transact(TRANSACTION_consumePurchase, data, reply, 0);
			reply.readException();
			return reply.readInt();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	/** A request holding the interface token and the API version every call starts with. */
	private static Parcel request() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(DESCRIPTOR);
		data.writeInt(API_VERSION);
		return data;
	}

	/** packageName, productId, type and an empty developer payload. */
	private static Parcel buyRequest(String packageName, String productId) {
		Parcel data = request();
		data.writeString(packageName);
		data.writeString(productId);
		data.writeString(TYPE_INAPP);
		data.writeString("");
		return data;
	}

	/**
	 * Takes ownership of data and recycles it in finally, so callers must not touch data after
	 * passing it.
	 */
	private Bundle bundleReply(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			// readTypedObject returns null when the service wrote a null marker instead of a
			// Bundle, so callers can get null.
			return reply.readTypedObject(Bundle.CREATOR);
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
