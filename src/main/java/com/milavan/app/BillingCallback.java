package com.milavan.app;

import com.getcapacitor.e0_2;

// Runs a billing step for a call once the billing service is available.
public final class BillingCallback implements ServiceCallback {
    public final int mode;
    public final BazaarBillingPlugin plugin;
    public final e0_2 call;
    public final String purchaseType;

    /**
     * The two constructors differ only in argument order. This one sets mode 0 (consume).
     */
    public BillingCallback(BazaarBillingPlugin plugin, String purchaseType, e0_2 call) {
        this.mode = 0;
        this.plugin = plugin;
        this.purchaseType = purchaseType;
        this.call = call;
    }

    /**
     * This argument order sets mode 1 (purchase).
     */
    public BillingCallback(BazaarBillingPlugin plugin, e0_2 call, String purchaseType) {
        this.mode = 1;
        this.plugin = plugin;
        this.call = call;
        this.purchaseType = purchaseType;
    }

    @Override
    public final void onConnected(c1.c_2 service) {
        // Mode 0 runs consume. Any other mode runs purchase.
        switch (mode) {
            case 0:
                String thisConsume = purchaseType;
                BazaarBillingPlugin.runConsume(service, call, plugin, thisConsume);
                break;
            default:
                e0_2 thisPurchase = call;
                String thisType = purchaseType;
                BazaarBillingPlugin.runPurchase(service, thisPurchase, plugin, thisType);
                break;
        }
    }
}
