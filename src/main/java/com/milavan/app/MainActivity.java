package com.milavan.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.c0_2;

import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.d0_2;
import com.getcapacitor.e0_2;
import com.getcapacitor.g0_2;
import com.getcapacitor.h0_2;
import com.getcapacitor.o0_2;
import com.getcapacitor.w_2;

import e0.f0_2;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

/**
 * Hosts the bridge WebView and its plugins, a splash overlay drawn above it, and the theme and
 * network state pushed into it.
 */
public class MainActivity extends f.j_2 {
    public static final int ZERO_VALUE = 0x00000000;
    public final ArrayList<Class<? extends d0_2>> extraPlugins = new ArrayList<>();
    public final com.getcapacitor.e_2 pluginRegistry = new com.getcapacitor.e_2(this);
    public com.getcapacitor.f_2 bridge;
    public FrameLayout splashView;
    public Animatable splashAnimation;
    public boolean hasSavedState;
    public SharedPreferences prefs;
    public ConnectivityManager connectivityManager;
    public NetworkStateCallback networkCallback;
    public View contentView;
    public int backgroundColor = 0xFFF4F7F2;
    public int startCount;

    /**
     * Safe to call more than once. splashView is cleared before any animation starts, so the
     * six-second fallback or any later call returns at once.
     */
    public final void hideSplash() {
        final View view = splashView;
        if (view == null) {
            return;
        }
        // Clearing this also lets applyTheme set the bar colours again.
        splashView = null;
        // onCreate hid the WebView at alpha 0. It becomes visible under the overlay as the overlay
        // fades out.
        bridge.k.setAlpha(1);
        // Fade the backdrop from the splash colour to the theme colour.
        ValueAnimator background =
            ValueAnimator.ofArgb(0xFF0C1310, backgroundColor).setDuration(180);
        background.addUpdateListener(new AnimationUpdateListener(this));
        background.start();
        final Animatable animation = splashAnimation;
        view.animate()
            .alpha(0)
            .setDuration(180)
            .withEndAction(() -> {
                if (animation != null) {
                    animation.stop();
                }
                // The view is removed only after the fade ends. By then it may already be
                // detached, so the parent can be null.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                    // Restores the clipping that onCreate turned off on the decor view while the
                    // overlay was attached.
                    parent.setClipToPadding(true);
                }
            })
            .start();
    }

    // Shows the bundled offline page and drops the splash.
    public static void loadOfflinePage(MainActivity activity, WebView view, String reason) {
        // Only the retry URL is encoded, because it carries its own ':', '/' and '?' characters.
        // reason and the theme go in as given. The theme is "light" when none has been stored.
        view.loadUrl(
            "file:///android_asset/offline.html?reason=" +
            reason +
            "&theme=" +
            activity.prefs.getString("theme", "light") +
            "&retry=" +
            Uri.encode(activity.bridge.a_3.b)
        );
        // Drops the splash so the offline page is not left hidden under the overlay.
        activity.hideSplash();
    }

    public MainActivity() {
        super();
        ((j.t_2) e.c).e(
                "androidx:appcompat",
                new f.h_2(this)
        );
        h(
                new f.i_2(this)
        );
    }

    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go straight to the billing plugin.
        if (requestCode == 61001) {
            // Results with request code 61001 go to BazaarBillingPlugin first. If that plugin is
            // not registered, they take the normal dispatch path below.
            BazaarBillingPlugin plugin = (BazaarBillingPlugin) s2.b_2.t(bridge, BazaarBillingPlugin.class);
            if (plugin != null) {
                plugin.handlePurchaseResult(resultCode, data);
                return;
            }
        }
        dispatchActivityResult(requestCode, resultCode, data);

    }

    

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Read in onNewIntent so that a share intent handled before recreation is not handled
        // again.
        hasSavedState = savedInstanceState != null;
        // Picks the splash implementation by SDK level: Android 12 (S, API 31) and above versus
        // older.
        b0.i_2 splashScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new b0.h_2(this)
            : new b0.i_2(this);
        splashScreen.a();
        splashScreen.b(
            new com.capacitorjs.plugins.pushnotifications.b_2(6, this)
        );

        // Registered before initBridge, because initBridge builds the bridge from this plugin
        // list.
        registerPlugin(BazaarBillingPlugin.class);
        registerPlugin(IncomingSharePlugin.class);
        registerPlugin(DeviceFilesPlugin.class);
        registerPlugin(PushSetupPlugin.class);
        registerPlugin(EmbeddedBrowserPlugin.class);
        registerPlugin(ShareSheetPlugin.class);

        // initBridge also runs super.onCreate and sets the content view. findViewById and bridge
        // can only be used after it.
        initBridge(savedInstanceState);
        prefs = getSharedPreferences("shell", MODE_PRIVATE);
        contentView = findViewById(android.R.id.content);
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(0xFF0C1310);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.splash_logo_animated);
        // Converts 288 dp to pixels. At density 2.0 this gives 576 px per side.
        int brandSize = Math.round(288 * getResources().getDisplayMetrics().density);
        splash.addView(
            brand,
            new FrameLayout.LayoutParams(brandSize, brandSize, Gravity.CENTER)
        );
        // The splash overlay covers the whole decor view, above the WebView.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // Clipping stays off while the overlay is attached. hideSplash turns it back on.
        decorView.setClipToPadding(false);
        f0_2.i(
            splash,
            new com.capacitorjs.plugins.pushnotifications.b_2(
                7,
                decorView
            )
        );
        splash.setOutlineProvider(null);
        // A positive translationZ draws the overlay above its decor-view siblings. The null
        // outline keeps it from casting a shadow.
        splash.setTranslationZ(1);
        decorView.addView(
            splash,
            new FrameLayout.LayoutParams(-1, -1)
        );
        // The cast requires splash_logo_animated to inflate to an Animatable drawable. Otherwise
        // onCreate throws ClassCastException.
        splashAnimation = (Animatable) brand.getDrawable();
        splashAnimation.start();
        splashView = splash;
        // Kept invisible until hideSplash, so the first page load is not seen behind the overlay.
        bridge.k.setAlpha(0);
        setSystemBarsColor(0xFF0C1310);
        // Fallback: hide the splash after six seconds.
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> hideSplash(),
            6000
        );

        // splashView is still set at this point, so only the backdrop changes. The bars keep the
        // splash colour.
        applyTheme(prefs.getString("theme", "light"));
        f0_2.i(contentView, new b0.b_2(1));

        // Keep the WebView's online state in sync with the default network.
        WebView webView = bridge.k;
        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            // The initial state is set before the callback is registered, which covers the time
            // before the first callback arrives.
            webView.setNetworkAvailable(connectivityManager.getActiveNetwork() != null);
            networkCallback = new NetworkStateCallback(this, webView);
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        // Injects WebAppBridge into every page loaded in this WebView as the JavaScript global
        // VdShell.
        webView.addJavascriptInterface(new WebAppBridge(this), "VdShell");

        // setWebViewClient replaces any client the WebView already had.
        bridge.k.setWebViewClient(new MainWebViewClient(this, bridge));

        i().a(
            this,
            new c0_2(
                this
            )
        );
            }

    @Override
    public final void onDestroy() {
        // The callback exists only when ConnectivityManager was available in onCreate.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // destroyBridge also calls super.onDestroy.
        destroyBridge();
            }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bridge != null) {
            WebView webView = bridge.k;
            webView.removeAllViews();
            // The WebView cannot be used after destroy().
            webView.destroy();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Every intent reaches all plugins. Only send actions are also passed to
        // IncomingSharePlugin.
        notifyNewIntent(intent);
        String action = intent.getAction();
        if (
            Intent.ACTION_SEND.equals(action) ||
            Intent.ACTION_SEND_MULTIPLE.equals(action)
        ) {
            // Skip shares replayed from recents or restored along with saved state.
            boolean replayed =
                (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 ||
                (intent == getIntent() && hasSavedState);
            if (!replayed) {
                IncomingSharePlugin plugin = (IncomingSharePlugin) s2.b_2.t(
                    bridge,
                    IncomingSharePlugin.class
                );
                // If the plugin is not registered, the share is dropped.
                if (plugin != null) {
                    plugin.accept(intent);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnPause();
            }

            if (bridge.m != null) {
                // Keeps running when the KeepRunning setting (default true) is on, or when an
                // activity result callback is pending on bridge.l.
                boolean keepRunning =
                    bridge.n.a("KeepRunning", true) ||
                    bridge.l.getActivityResultCallback() != null;
                bridge.m.handlePause(keepRunning);
            }

            f3.f_2.d("App paused");
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        if (bridge != null) {
            g0_2 ph = bridge.c(requestCode);
            boolean result = false;
            // Codes unknown to the bridge go to the Cordova side. If that side does not handle
            // them either, they go to super.
            if (ph == null) {
                f3.f_2.d(
                        "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " +
                                requestCode
                );
                try {
                    result = bridge.l.handlePermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    f3.f_2.d(
                            "Error on Cordova plugin permissions request " +
                                    e.getMessage()
                    );
                }
            } else {
                ph.e.handleRequestPermissionsResult(requestCode, permissions, grantResults);
                result = true;
            }
            if (!result) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnRestart();
            }

            f3.f_2.d("App restarted");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (bridge != null) {
            a2.u appState = bridge.p;
            // Marks the app active and notifies the state listener. onStop reverses this only once
            // startCount drops to 0.
            appState.a = true;
            d1.a_2 stateListener = (d1.a_2) appState.b;
            if (stateListener != null) {
                AppPlugin.c(stateListener.a, Boolean.TRUE);
            }

            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnResume();
            }

            if (bridge.m != null) {
                bridge.m.handleResume(
                        bridge.n.a("KeepRunning", true)
                );
            }

            f3.f_2.d("App resumed");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) {
            f3.f_2.d("Saving instance state!");
            e0_2 lastMethodCall = bridge.y;
            // Only the last pending call is saved, and only if its plugin returns a state bundle.
            // initBridge reads these four keys back.
            if (lastMethodCall != null) {
                String pluginId = lastMethodCall.b;
                String methodName = lastMethodCall.d;
                g0_2 plugin = (g0_2) bridge.v.get(pluginId);
                if (plugin != null) {
                    Bundle pluginSaveState = plugin.e.saveInstanceState();
                    if (pluginSaveState != null) {
                        outState.putString(
                                "capacitorLastActivityPluginId",
                                pluginId
                        );
                        outState.putString(
                                "capacitorLastActivityPluginMethod",
                                methodName
                        );
                        outState.putString(
                                "capacitorLastPluginCallOptions",
                                lastMethodCall.e.toString()
                        );
                        outState.putBundle(
                                "capacitorLastPluginCallBundle",
                                pluginSaveState
                        );
                    } else {
                        f3.f_2.g(
                                "Couldn't save last " +
                                        pluginId +
                                        "'s Plugin " +
                                        methodName +
                                        " call"
                        );
                    }
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Balanced by onStop. The count decides when the app is reported inactive.
        startCount++;
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnStart();
            }

            if (bridge.m != null) {
                bridge.m.handleStart();
            }

            f3.f_2.d("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (bridge != null) {
            // Clamped at 0, so a stop with no counted start never goes negative.
            startCount = Math.max(0, startCount - 1);
            if (startCount == 0) {
                a2.u appState = bridge.p;
                appState.a = false;
                d1.a_2 stateListener = (d1.a_2) appState.b;
                if (stateListener != null) {
                    AppPlugin.c(stateListener.a, Boolean.FALSE);
                }
            }

            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnStop();
            }

            if (bridge.m != null) {
                bridge.m.handleStop();
            }

            f3.f_2.d("App stopped");
        }
    }

    public final void applyTheme(String theme) {
        // Any value other than "dark", including null, selects the light colours.
        boolean dark = "dark".equals(theme);
        // The dark colour is the same as the splash backdrop, so the switch from splash to app
        // shows no colour step.
        int background = dark ? 0xFF0C1310 : 0xFFF4F7F2;
        backgroundColor = background;
        contentView.setBackgroundColor(background);
        // While the splash is shown it keeps its own bar colour.
        if (splashView == null) {
            setSystemBarsColor(background);
        }
    }

    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (bridge != null) {
            boolean pluginAcceptedResult;
            g0_2 pluginHandle = bridge.c(requestCode);
            if (pluginHandle == null || pluginHandle.e == null) {
                f3.f_2.d(
                    "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " +
                        requestCode
                );
                // A false result from the Cordova side passes the result on to super.
                pluginAcceptedResult =
                    bridge.l.onActivityResult(requestCode, resultCode, data);
            } else {
                // A plugin can lose its saved call when the activity is recreated. The call
                // restored by initBridge is attached so the result can still settle it.
                if (pluginHandle.e.getSavedCall() == null) {
                    e0_2 lastSavedCall = bridge.y;
                    if (lastSavedCall != null) {
                        pluginHandle.e.saveCall(lastSavedCall);
                    }
                }

                pluginHandle.e.handleOnActivityResult(
                    requestCode,
                    resultCode,
                    data
                );
                // Cleared so the same call is not attached to a later result.
                bridge.y = null;
                pluginAcceptedResult = true;
            }

            if (!pluginAcceptedResult) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public final void initBridge(Bundle savedInstanceState) {
        // super.onCreate runs here rather than in onCreate. The theme calls below therefore come
        // before setContentView.
        super.onCreate(savedInstanceState);
        com.getcapacitor.e_2 registry = pluginRegistry;
        registry.b = savedInstanceState;
        ArrayList plugins = (ArrayList) registry.c;
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        try {
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (Exception ex) {
            setContentView(R.layout.no_webview);
            return;
        }

        try {
            // Final plugin order: classes passed to registerPlugin, then those listed in the
            // assets, then extraPlugins.
            ArrayList<Class<? extends d0_2>> localPlugins = new b1.i_2(
                    9,
                    getAssets()
            ).v();
            for (Class<? extends d0_2> plugin : localPlugins) {
                plugins.add(plugin);
            }
        } catch (h0_2 e) {
            // A failure to load the asset plugin list is logged, and startup continues with the
            // other plugins.
            f3.f_2.h("Error loading plugins.", e);
        }

        f3.f_2.d("Starting BridgeActivity");

        // Add the plugins registered on this activity.
        for (Class<? extends d0_2> pluginClass : this.extraPlugins) {
            plugins.add(pluginClass);
        }

        o0_2 webViewSetup = new o0_2();
        MainActivity activity = (MainActivity) registry.f;
        webViewSetup.f(activity.getApplicationContext());
        u4.o_2 config = (u4.o_2) webViewSetup.e;

        activity
                .getIntent()
                .getExtras();

        // Cordova plugins run on top of mock Cordova interface and web view implementations.
        MockCordovaInterfaceImpl cordovaInterface =
                new MockCordovaInterfaceImpl(activity);
        if (savedInstanceState != null) {
            // Restored before the mock web view is initialised with this interface.
            cordovaInterface.restoreInstanceState(savedInstanceState);
        }
        WebView mWebView = (WebView) activity.findViewById(
                R.id.webview
        );
        MockCordovaWebViewImpl mockWebView =
                new MockCordovaWebViewImpl(activity.getApplicationContext());
        mockWebView.init(
                cordovaInterface,
                webViewSetup.b,
                config,
                mWebView
        );

        u4.h0_2 pluginManager = mockWebView.getPluginManager();
        cordovaInterface.onCordovaInit(pluginManager);

        com.getcapacitor.f_2 bridge = new com.getcapacitor.f_2(
                (MainActivity) registry.f,
                mWebView,
                plugins,
                (ArrayList) registry.d,
                cordovaInterface,
                pluginManager,
                config
        );

        if (mWebView instanceof CapacitorWebView) {
            ((CapacitorWebView) mWebView).setBridge(bridge);
        }

        bridge.m = mockWebView;
        bridge.A = (ArrayList) registry.e;

        // Rebuilds the call that onSaveInstanceState stored, so dispatchActivityResult can still
        // match a result that arrives after recreation.
        if (savedInstanceState != null) {
            String activityPluginId = savedInstanceState.getString("capacitorLastActivityPluginId");
            String activityPluginMethod = savedInstanceState.getString("capacitorLastActivityPluginMethod");
            String pluginCallOptions = savedInstanceState.getString("capacitorLastPluginCallOptions");
            if (activityPluginId != null) {
                if (pluginCallOptions != null) {
                    try {
                        w_2 lastPluginCallOptions = new w_2(pluginCallOptions);
                        e0_2 lastPluginCall = new e0_2(
                                bridge.q,
                                activityPluginId,
                                "-1",
                                activityPluginMethod,
                                lastPluginCallOptions
                        );
                        bridge.y = lastPluginCall;
                    } catch (JSONException ex) {
                        f3.f_2.h("Unable to restore plugin call, unable to parse persisted JSON object", ex);
                    }
                }

                Bundle bundle = savedInstanceState.getBundle("capacitorLastPluginCallBundle");
                g0_2 plugin = (g0_2) bridge.v.get(activityPluginId);
                if ((bundle == null) || (plugin == null)) {
                    f3.f_2.g("Unable to restore last plugin call");
                } else {
                    plugin.e.restoreState(bundle);
                }
            }
        }

        // Assigned last. Lifecycle methods that check bridge skip their work until this point.
        this.bridge = bridge;

        bridge.n.a("KeepRunning", true);

        // The launch intent goes through the same path as later intents. hasSavedState was already
        // set in onCreate.
        onNewIntent(getIntent());
    }

    public final void destroyBridge() {
        super.onDestroy();
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnDestroy();
            }

            bridge.r.quitSafely();

            if (bridge.m != null) {
                bridge.m.handleDestroy();
            }

            f3.f_2.d("App destroyed");
        }
    }

    public final void notifyNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnNewIntent(intent);
            }

            if (bridge.m != null) {
                bridge.m.onNewIntent(intent);
            }
        }
    }

    public final void setSystemBarsColor(int color) {
        // Skipped from API 35 on, where these window setters are deprecated.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }
    }

    /** Register a Capacitor plugin so it is included in the bridge at startup. */
    public final void registerPlugin(Class<? extends d0_2> pluginClass) {
        ((ArrayList) this.pluginRegistry.c).add(pluginClass);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge != null) {
            for (g0_2 ph : (Collection<g0_2>) bridge.v.values()) {
                ph.e.handleOnConfigurationChanged(newConfig);
            }
        }
    }

}
