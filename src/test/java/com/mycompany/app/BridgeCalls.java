package com.mycompany.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity and calls its plug-ins as the web page does: each call is posted to the
 * bridge's androidBridge interface, and its answer is what the bridge hands to
 * window.Capacitor.fromNative.
 */
public final class BridgeCalls {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    private final Bridge bridge;
    private final MessageHandler handler;
    private int lastCallbackId;

    public BridgeCalls() {
        // A device has a WebView installed; without one the bridge stops in isMinimumWebViewInstalled.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs onCreate, so the plug-ins are registered and the bridge exists before it is
        // read.
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /**
     * Posts one call and waits for its answer, which holds "success" and "data" or "error".
     */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids start at 1 and rise on each call, so only this call's answer is taken, never an
        // earlier one's.
        String callbackId = String.valueOf(++lastCallbackId);
        handler.postMessage(new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        // Each call waits up to 10 seconds, polling every 10 ms, then fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Only the last evaluated script is read, so the answer must still be the latest
            // script when a poll runs.
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(ANSWER)) {
                // Strips the prefix and the closing parenthesis:
                // "window.Capacitor.fromNative({...})" gives "{...}".
                JSONObject answer = new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
                if (callbackId.equals(answer.optString("callbackId"))) {
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + pluginId + "." + methodName);
    }

    /**
     * The data of a call that must resolve; an answer without data gives an empty object.
     */
    public JSONObject resolved(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (!answer.getBoolean("success")) {
            throw new AssertionError(methodName + " rejected: " + answer.getJSONObject("error").getString("message"));
        }
        // optJSONObject also gives null when "data" is present but not an object.
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /**
     * The message of a call that must reject.
     */
    public String rejected(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        if (answer.getBoolean("success")) {
            throw new AssertionError(methodName + " resolved: " + answer);
        }
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * The bridge, whose plug-in config a test may change before calling.
     */
    public Bridge bridge() {
        return bridge;
    }

    /**
     * Lets the CapacitorPlugins thread finish what it holds, then runs what it left on the main looper.
     */
    private void idle() throws InterruptedException {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // The latch counts down only after the work queued earlier on that thread has run.
        bridge.execute(pluginThreadDone::countDown);
        if (!pluginThreadDone.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the CapacitorPlugins thread is stuck");
        }
        // The main looper runs second, because plug-in work may post its answer there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
