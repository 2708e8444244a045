/*
 * Wraps a plugin call as a Runnable so it can be queued and run later. When run executes, it
 * rejects the call through the billing plugin's rejectUnavailable handler.
 */
package com.milavan.app;

import com.getcapacitor.PluginCall;

// Runs one of the billing plugin's unavailable-service handlers for a call.
public final class DeferredPluginTask implements Runnable {
    public final int mode;
    public final PluginCall call;

    /**
     * The call is held until run executes, and mode selects the switch branch there.
     */
    public DeferredPluginTask(PluginCall call, int mode) {
        this.mode = mode;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BazaarBillingPlugin.rejectUnavailable(call);
                break;
            default:
                BazaarBillingPlugin.rejectUnavailable(call);
                break;
        }
    }
}
