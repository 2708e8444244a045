/*
 * Hosts the Capacitor bridge and the app's WebView, covering them with a branded splash overlay
 * until hideSplash runs. onCreate registers the plugins and lets initBridge build the bridge. Only
 * then does it build the splash, theme, network tracking, JavaScript interface, web view client
 * and back handling, which all use the bridge. Lifecycle callbacks forward to the bridge only when
 * one exists, so a failed WebView setup leaves the no-WebView screen in place. Purchase results go
 * to the billing plugin. Other activity results and permission results try Cordova when no
 * Capacitor plugin owns the code, then fall through to the superclass unless Cordova accepted
 * them.
 */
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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import plugins.PluginLookup;

public class MainActivity extends AppCompatActivity {
    public static final int ZERO_VALUE = 0x00000000;
    public final ArrayList<Class<? extends Plugin>> extraPlugins = new ArrayList<>();
    /**
     * Collects plugins through registerPlugin, and initBridge builds the bridge from it with
     * create. Plugins therefore have to be registered before initBridge runs.
     */
    public final Bridge.Builder bridgeBuilder = new Bridge.Builder(this);
    /**
     * Stays null when the bridge layout cannot be inflated. The lifecycle forwards below check it
     * before use.
     */
    public Bridge bridge;
    /**
     * Non-null only while the overlay is shown. hideSplash clears it first, so a second call from
     * the timer or the offline page returns at once.
     */
    public FrameLayout splashView;
    public Animatable splashAnimation;
    /**
     * True when the activity is being recreated from saved state.
     */
    public boolean hasSavedState;
    public SharedPreferences prefs;
    public ConnectivityManager connectivityManager;
    public NetworkStateCallback networkCallback;
    public View contentView;
    /**
     * Starts as the light theme colour. applyTheme overwrites it, and hideSplash fades the
     * backdrop towards it.
     */
    public int backgroundColor = 0xFFF4F7F2;
    /**
     * Counts onStart calls not yet matched by onStop. onStop reports the app as inactive only when
     * the count drops to zero.
     */
    public int startCount;

    /**
     * Reveals the WebView at once, then fades the backdrop colour and the overlay over 180 ms
     * each. When the fade ends it stops the logo animation and detaches the overlay. Clearing
     * splashView before any of this makes later calls do nothing.
     */
    public final void hideSplash() {
        final View view = splashView;
        if (view == null) {
            return;
        }
        splashView = null;
        bridge.getWebView().setAlpha(1);
        // Fade the backdrop from the splash colour to the theme colour.
        ValueAnimator background =
            ValueAnimator.ofArgb(0xFF0C1310, backgroundColor).setDuration(180);
        background.addUpdateListener(new AnimationUpdateListener(this));
        background.start();
        // Captured before the fade because the end action runs about 180 ms later.
        final Animatable animation = splashAnimation;
        view.animate()
            .alpha(0)
            .setDuration(180)
            .withEndAction(() -> {
                if (animation != null) {
                    animation.stop();
                }
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                    // Restores the clipping that onCreate turned off on the decor view so the
                    // overlay could reach under its padding.
                    parent.setClipToPadding(true);
                }
            })
            .start();
    }

    // Shows the bundled offline page and drops the splash.
    public static void loadOfflinePage(MainActivity activity, WebView view, String reason) {
        // Builds the asset URL from three query values. reason and the stored theme go in as
        // given. The server URL goes through Uri.encode, so its own ':', '/', '?' and '&' stay
        // inside the retry value instead of splitting the query.
        view.loadUrl(
            "file:///android_asset/offline.html?reason=" +
            reason +
            "&theme=" +
            activity.prefs.getString("theme", "light") +
            "&retry=" +
            Uri.encode(activity.bridge.getServerUrl())
        );
        // Hides the splash so the offline page can be seen. If the overlay is already gone, this
        // returns straight away.
        activity.hideSplash();
    }

    public MainActivity() {
        super();
    }

    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go straight to the billing plugin.
        if (requestCode == BazaarBillingPlugin.PURCHASE_REQUEST_CODE) {
            // Results with this request code go to BazaarBillingPlugin first. If that plugin is
            // not registered, they take the normal dispatch path below.
            BazaarBillingPlugin plugin = (BazaarBillingPlugin) PluginLookup.find(bridge, BazaarBillingPlugin.class);
            if (plugin != null) {
                plugin.handlePurchaseResult(resultCode, data);
                return;
            }
        }
        dispatchActivityResult(requestCode, resultCode, data);

    }

    

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Recorded before initBridge because initBridge replays the launch intent through
        // onNewIntent, which reads this flag.
        hasSavedState = savedInstanceState != null;
        // The splash library is installed before super.onCreate, which initBridge calls later,
        // because the library requires that order.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The system splash view is removed as soon as it may exit; the overlay below takes over.
        splashScreen.setOnExitAnimationListener(
            provider -> provider.remove()
        );

        // These go onto the bridge builder now, before initBridge creates the bridge from its
        // plugin list.
        registerPlugin(BazaarBillingPlugin.class);
        registerPlugin(IncomingSharePlugin.class);
        registerPlugin(DeviceFilesPlugin.class);
        registerPlugin(PushSetupPlugin.class);
        registerPlugin(EmbeddedBrowserPlugin.class);
        registerPlugin(ShareSheetPlugin.class);

        initBridge(savedInstanceState);
        // Without a bridge, initBridge has shown the no-WebView screen, and that screen stays.
        if (bridge == null) return;
        // The 'shell' preferences hold the stored theme, which is read here and by loadOfflinePage
        // and defaults to light.
        prefs = getSharedPreferences("shell", MODE_PRIVATE);
        contentView = findViewById(android.R.id.content);
        FrameLayout splash = new FrameLayout(this);
        splash.setBackgroundColor(0xFF0C1310);
        ImageView brand = new ImageView(this);
        brand.setImageResource(R.drawable.splash_logo_animated);
        // Converts 288 dp to pixels. At density 2.75 this is Math.round(792.0), so the logo is 792
        // px square.
        int brandSize = Math.round(288 * getResources().getDisplayMetrics().density);
        splash.addView(
            brand,
            new FrameLayout.LayoutParams(brandSize, brandSize, Gravity.CENTER)
        );
        // The splash overlay covers the whole decor view, above the WebView.
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        // Lets children draw into the decor view's padding. hideSplash turns clipping back on.
        decorView.setClipToPadding(false);
        ViewCompat.setOnApplyWindowInsetsListener(
            splash,
            (view, insets) -> {
                // Negative margins equal to the decor view's padding let the overlay extend under
                // that padding. The insets pass through unchanged.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                layoutParams.setMargins(
                    -decorView.getPaddingLeft(),
                    -decorView.getPaddingTop(),
                    -decorView.getPaddingRight(),
                    -decorView.getPaddingBottom()
                );
                return insets;
            }
        );
        // With no outline the raised overlay casts no shadow, and translationZ 1 draws it above
        // the decor view's other children.
        splash.setOutlineProvider(null);
        splash.setTranslationZ(1);
        decorView.addView(
            splash,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Kept so hideSplash can stop the logo animation when it removes the overlay.
        splashAnimation = (Animatable) brand.getDrawable();
        splashAnimation.start();
        splashView = splash;
        // The WebView stays invisible behind the overlay until hideSplash sets its alpha back to
        // 1.
        bridge.getWebView().setAlpha(0);
        // The bars match the splash colour, and applyTheme leaves them alone while splashView is
        // set.
        setSystemBarsColor(0xFF0C1310);
        // Fallback: hide the splash after six seconds.
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> hideSplash(),
            6000
        );

        // Runs after splashView is set, so it recolours the content and records backgroundColor
        // but keeps the splash bar colour.
        applyTheme(prefs.getString("theme", "light"));
        // The content stays below the system bars: it is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        // Keep the WebView's online state in sync with the default network.
        WebView webView = bridge.getWebView();
        // When the service is missing, the WebView never gets a network state and no callback is
        // registered.
        connectivityManager = getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            // Seeds the online flag before any callback fires: no active network means offline.
            webView.setNetworkAvailable(connectivityManager.getActiveNetwork() != null);
            networkCallback = new NetworkStateCallback(this, webView);
            // onDestroy unregisters this callback.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }

        // Exposes a WebAppBridge under the JavaScript name VdShell to pages loaded in this
        // WebView.
        webView.addJavascriptInterface(new WebAppBridge(this), "VdShell");

        // Set only once the bridge exists, because MainWebViewClient is given both the activity
        // and the bridge.
        bridge.getWebView().setWebViewClient(new MainWebViewClient(this, bridge));

        // Back goes first to an embedded browser that can go back, then to the main WebView's
        // history, and otherwise closes the activity.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    EmbeddedBrowserPlugin browsers =
                        (EmbeddedBrowserPlugin) PluginLookup.find(bridge, EmbeddedBrowserPlugin.class);
                    // handleBack returning true means an embedded browser consumed the press, so
                    // the main WebView is left alone.
                    if (browsers != null && browsers.handleBack()) return;
                    WebView webView = bridge.getWebView();
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        );
            }

    @Override
    public final void onDestroy() {
        // Both checks are needed: without a ConnectivityManager no callback was ever registered.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        // destroyBridge calls super.onDestroy itself and then tears down the bridge.
        destroyBridge();
            }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Forwards to the superclass and the bridge before handling shares. This covers both the
        // launch intent that initBridge replays and intents that arrive later.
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
            // Example: after a rotation, the recreated activity replays its launch intent. That
            // intent equals getIntent and hasSavedState is true, so the share is not delivered to
            // the plugin a second time.
            if (!replayed) {
                IncomingSharePlugin plugin = (IncomingSharePlugin) PluginLookup.find(
                    bridge,
                    IncomingSharePlugin.class
                );
                // When the IncomingSharePlugin is not registered, the share is dropped.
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
            bridge.onPause();

            Logger.debug("App paused");
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // With no bridge, the result is dropped and super is not called.
        if (bridge != null) {
            PluginHandle ph = bridge.getPluginWithRequestCode(requestCode);
            boolean result = false;
            if (ph == null) {
                Logger.debug(
                        "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " +
                                requestCode
                );
                try {
                    // Cordova is asked only when no Capacitor plugin owns the code. A
                    // JSONException leaves result false, so super still receives the result.
                    result = bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
                } catch (JSONException e) {
                    Logger.debug(
                            "Error on Cordova plugin permissions request " +
                                    e.getMessage()
                    );
                }
            }
            // A plugin's handleRequestPermissionsResult is protected in Capacitor, so a code that a
            // legacy plugin claims goes on to super as well.
            if (!result) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        if (bridge != null) {
            bridge.onRestart();

            Logger.debug("App restarted");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (bridge != null) {
            // Marks the app active on every resume, before the bridge runs its own resume
            // handling.
            bridge.getApp().fireStatusChange(true);

            bridge.onResume();

            Logger.debug("App resumed");
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bridge != null) {
            bridge.saveInstanceState(outState);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        startCount++;
        if (bridge != null) {
            bridge.onStart();

            Logger.debug("App started");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (bridge != null) {
            // Clamped at zero so an unmatched onStop cannot make the count negative. Example: one
            // onStart gives 1, and the matching onStop brings it to 0 and fires the inactive
            // status.
            startCount = Math.max(0, startCount - 1);
            if (startCount == 0) {
                bridge.getApp().fireStatusChange(false);
            }

            bridge.onStop();

            Logger.debug("App stopped");
        }
    }

    public final void applyTheme(String theme) {
        // Any value other than exactly "dark", including null, selects the light colours.
        boolean dark = "dark".equals(theme);
        int background = dark ? 0xFF0C1310 : 0xFFF4F7F2;
        backgroundColor = background;
        contentView.setBackgroundColor(background);
        // While the splash is shown it keeps its own bar colour.
        if (splashView == null) {
            setSystemBarsColor(background);
        }
    }

    public final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a bridge, the result goes nowhere, not even to super.
        if (bridge != null) {
            boolean pluginAcceptedResult;
            PluginHandle pluginHandle = bridge.getPluginWithRequestCode(requestCode);
            // A handle with no instance counts as missing, so Cordova is asked instead.
            if (pluginHandle == null || pluginHandle.getInstance() == null) {
                Logger.debug(
                    "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " +
                        requestCode
                );
                pluginAcceptedResult =
                    bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
            } else {
                // A plugin's handleOnActivityResult is protected in Capacitor, so a code that a
                // legacy plugin claims goes on to super, where registered launchers get it.
                pluginAcceptedResult = false;
            }

            if (!pluginAcceptedResult) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public final void initBridge(Bundle savedInstanceState) {
        // super.onCreate runs here rather than at the top of onCreate, so the splash library and
        // the saved-state flag are set up before it.
        super.onCreate(savedInstanceState);
        bridgeBuilder.setInstanceState(savedInstanceState);
        ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        try {
            // If inflating the bridge layout fails, the fallback layout is shown and bridge stays
            // null, which onCreate checks right after this returns.
            setContentView(R.layout.capacitor_bridge_layout_main);
        } catch (Exception ex) {
            setContentView(R.layout.no_webview);
            return;
        }

        try {
            // Plugin classes listed in the app's assets come first. A load error is logged and
            // startup goes on with the plugins added elsewhere.
            List<Class<? extends Plugin>> localPlugins = new PluginManager(
                    getAssets()
            ).loadPluginClasses();
            for (Class<? extends Plugin> plugin : localPlugins) {
                plugins.add(plugin);
            }
        } catch (PluginLoadException e) {
            Logger.error("Error loading plugins.", e);
        }

        Logger.debug("Starting BridgeActivity");

        // Add the plugins registered on this activity.
        for (Class<? extends Plugin> pluginClass : this.extraPlugins) {
            plugins.add(pluginClass);
        }
        // Appends to whatever registerPlugin already put on the builder.
        bridgeBuilder.addPlugins(plugins);

        // Builds the bridge and its Cordova web view, and restores the call that
        // onSaveInstanceState stored, so a result that arrives after recreation can still settle it.
        Bridge bridge = bridgeBuilder.create();

        this.bridge = bridge;

        bridge.shouldKeepRunning();

        // Sends the launch intent down the same path as later intents, so a share that started the
        // activity reaches the share plugin.
        onNewIntent(getIntent());
    }

    public final void destroyBridge() {
        // The superclass is destroyed before the bridge.
        super.onDestroy();
        if (bridge != null) {
            bridge.onDestroy();

            Logger.debug("App destroyed");
        }
    }

    public final void notifyNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (bridge != null) {
            bridge.onNewIntent(intent);
        }
    }

    public final void setSystemBarsColor(int color) {
        // On Android 15 (API 35) and later, these window colour calls are skipped entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(color);
            getWindow().setNavigationBarColor(color);
        }
    }

    /** Register a Capacitor plugin so it is included in the bridge at startup. */
    public final void registerPlugin(Class<? extends Plugin> pluginClass) {
        this.bridgeBuilder.addPlugin(pluginClass);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge != null) {
            bridge.onConfigurationChanged(newConfig);
        }
    }

}
