package com.milavan.app;

import billing.IInAppBillingService;

import com.getcapacitor.PluginCall;

// Runs a billing step for a call once the billing service is available.
public final class BillingCallback implements ServiceCallback {
    public final int mode;
    public final BazaarBillingPlugin plugin;
    public final PluginCall call;
    public final String purchaseType;

    /**
     * The two constructors differ only in argument order. This one sets mode 0 (consume).
     */
    public BillingCallback(BazaarBillingPlugin plugin, String purchaseType, PluginCall call) {
        this.mode = 0;
        this.plugin = plugin;
        this.purchaseType = purchaseType;
        this.call = call;
    }

    /**
     * This argument order sets mode 1 (purchase).
     */
    public BillingCallback(BazaarBillingPlugin plugin, PluginCall call, String purchaseType) {
        this.mode = 1;
        this.plugin = plugin;
        this.call = call;
        this.purchaseType = purchaseType;
    }

    @Override
    public final void onConnected(IInAppBillingService service) {
        // Mode 0 runs consume. Any other mode runs purchase.
        switch (mode) {
            case 0:
                String thisConsume = purchaseType;
                plugin.doConsume(thisConsume, call, service);
                break;
            default:
                PluginCall thisPurchase = call;
                String thisType = purchaseType;
                plugin.requestBuyIntent(thisPurchase, service, thisType);
                break;
        }
    }
}
