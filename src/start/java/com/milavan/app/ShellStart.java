package com.milavan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import billing.StoreBillingStub;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start here: launches MainActivity under Robolectric with the app's own manifest,
 * resources and assets, doing the device's part only (the installed WebView's version and the
 * store stand-in), prints what the app shows, then plays the page's calls from the file that
 * -Dshell.calls names and prints each reply and event that reaches the page. Lines of that file:
 * a bridge message for androidBridge ({"pluginId":...}), a call of VdShell (VdShell.ready()), or
 * "wait MS" to let the app's clock run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStart {
    static final String[] PLUGINS = {"BazaarBilling", "IncomingShare", "DeviceFiles", "PushSetup", "EmbeddedBrowser", "ShareSheet"};
    static StoreBillingStub store;
    static int callbackId;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ShellStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        show(activity);
        String calls = System.getProperty("shell.calls");
        for (String line : calls == null ? List.<String>of() : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            List<String> scripts;
            if (line.startsWith("wait ")) {
                ShadowLooper.idleMainLooper(Long.parseLong(line.substring(5)), TimeUnit.MILLISECONDS);
                scripts = settle(activity, null);
            } else if (line.startsWith("VdShell.")) {
                scripts = vdShell(activity, line);
            } else {
                scripts = post(activity, line);
            }
            scripts.forEach(script -> System.out.println("< " + script));
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("opens: " + opened);
            }
            for (ShadowActivity.IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (StoreBillingStub.BUY_ACTION.equals(screen.intent.getAction())) {
                    // The store's buy screen answers, as the store app would.
                    Instrumentation.ActivityResult answer = store.answer(screen.intent);
                    shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
                    settle(activity, "\"methodName\":\"purchase\"").forEach(script -> System.out.println("< " + script));
                }
            }
            show(activity);
        }
    }

    /** Launches MainActivity with intent, after the device's part: the WebView's version and the store. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        store = new StoreBillingStub();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(StoreBillingStub.BIND_ACTION).setPackage(StoreBillingStub.PACKAGE),
            new ComponentName(StoreBillingStub.PACKAGE, "BillingService"),
            store);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Screens that an earlier activity opened are not this one's.
        while (shadowOf(controller.get()).getNextStartedActivity() != null) { }
        while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) { }
        return controller;
    }

    static void show(MainActivity activity) {
        WebView webView = activity.bridge.getWebView();
        List<String> plugins = new ArrayList<>();
        for (String id : PLUGINS) if (activity.bridge.getPlugin(id) != null) plugins.add(id);
        System.out.println("url: " + shadowOf(webView).getLastLoadedUrl() + " | splash: " + (activity.splashView != null ? "up" : "down")
            + " | webview: " + (webView.getAlpha() > 0 ? "visible" : "hidden") + " | theme: "
            + (activity.backgroundColor == 0xFF0C1310 ? "dark" : "light") + " | plugins: " + plugins);
    }

    /** A page call: pluginId.methodName(options) as the bridge message the page would post. */
    static List<String> call(MainActivity activity, String pluginId, String method, String options) {
        return post(activity, "{\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Posts a bridge message and returns the scripts that reach the page until its reply. */
    static List<String> post(MainActivity activity, String message) {
        String reply = send(activity, message);
        return settle(activity, message.contains("\"addListener\"") ? null : reply);
    }

    /** Posts a bridge message as the page does, and returns what its reply holds: its callback id. */
    static String send(MainActivity activity, String message) {
        String id = String.valueOf(++callbackId);
        String json = "{\"type\":\"message\",\"callbackId\":\"" + id + "\"," + message.trim().substring(1);
        WebView webView = activity.bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
        return "\"callbackId\":\"" + id + "\"";
    }

    /** Calls VdShell's method, as the page's VdShell.name("arg") would, off the main thread. */
    static List<String> vdShell(MainActivity activity, String line) throws Exception {
        String name = line.substring(8, line.indexOf('('));
        String arg = line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')).replace("\"", "").trim();
        WebAppBridge shell = (WebAppBridge) shadowOf(activity.bridge.getWebView()).getJavascriptInterface("VdShell");
        Thread thread = new Thread(() -> {
            if (name.equals("setTheme")) shell.setTheme(arg);
            else if (name.equals("ready")) shell.ready();
            else shell.painted();
        });
        thread.start();
        thread.join();
        return settle(activity, null);
    }

    /**
     * Runs the main looper and collects every script the WebView evaluates, until one holds reply
     * or the app opens a screen (with no reply awaited, until the app is quiet), ten seconds at most.
     */
    static List<String> settle(MainActivity activity, String reply) {
        ShadowWebView webView = shadowOf(activity.bridge.getWebView());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> scripts = new ArrayList<>();
        String last = webView.getLastEvaluatedJavascript();
        ShadowActivity.IntentForResult opened = shadowOf(activity).peekNextStartedActivityForResult();
        long end = System.currentTimeMillis() + (reply == null ? 300 : 10_000);
        while (System.currentTimeMillis() < end) {
            // A screen the app opened for a result answers first: a reply that waits for it comes after it.
            if (shadowOf(activity).peekNextStartedActivityForResult() != opened) {
                opened = shadowOf(activity).peekNextStartedActivityForResult();
                end = Math.min(end, System.currentTimeMillis() + 300);
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
                String script = webView.getLastEvaluatedJavascript();
                if (script != null && script != last) {
                    scripts.add(script);
                    last = script;
                    if (reply != null && script.contains(reply)) break;
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return scripts;
    }
}
