package com.milavan.app;

import billing.IInAppBillingService;

// Receives the billing service once a connection is available.
public interface ServiceCallback {
	void onConnected(IInAppBillingService service);
}
