/*
 * Holds one billing request until the billing service connects, then passes the stored string,
 * call and connected service to the plugin. The constructor's argument order picks which billing
 * step runs.
 */
package com.milavan.app;

import billing.IInAppBillingService;

import com.getcapacitor.PluginCall;

// Runs a billing step for a call once the billing service is available.
public final class BillingCallback implements ServiceCallback {
    public final int mode;
    public final BazaarBillingPlugin plugin;
    public final PluginCall call;
    public final String productOrToken;

    /**
     * The order (plugin, string, call) selects mode 0, so onConnected consumes the purchase named
     * by productOrToken.
     */
    public BillingCallback(BazaarBillingPlugin plugin, String productOrToken, PluginCall call) {
        this.mode = 0;
        this.plugin = plugin;
        this.productOrToken = productOrToken;
        this.call = call;
    }

    /**
     * The order (plugin, call, string) selects mode 1, so onConnected asks the plugin for a buy
     * intent for productOrToken.
     */
    public BillingCallback(BazaarBillingPlugin plugin, PluginCall call, String productOrToken) {
        this.mode = 1;
        this.plugin = plugin;
        this.call = call;
        this.productOrToken = productOrToken;
    }

    @Override
    public final void onConnected(IInAppBillingService service) {
        switch (mode) {
            case 0:
                plugin.doConsume(productOrToken, call, service);
                break;
            default:
                plugin.requestBuyIntent(call, service, productOrToken);
                break;
        }
    }
}
