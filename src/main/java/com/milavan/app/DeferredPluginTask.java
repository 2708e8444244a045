package com.milavan.app;

import com.getcapacitor.e0_2;

// Runs one of the billing plugin's unavailable-service handlers for a call.
public final class DeferredPluginTask implements Runnable {
    public final int mode;
    public final e0_2 call;

    public DeferredPluginTask(e0_2 call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final void run() {
        // Mode 0 runs the consume handler. Any other value runs the get-purchases handler.
        switch (mode) {
            case 0:
                BazaarBillingPlugin.runConsumeUnavailable(call);
                break;
            default:
                BazaarBillingPlugin.runGetPurchasesUnavailable(call);
                break;
        }
    }
}
