package net.talremex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

/** What the tests and Start share: the WebView's side of a window, played as the WebView would. */
final class Host {

    private Host() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes fcmLicenseStateV1 as the gate page does after a good check. */
    static void licence() {
        long now = System.currentTimeMillis();
        app().getSharedPreferences("talremex-storage", Context.MODE_PRIVATE).edit()
                .putString("local", "{\"fcmLicenseStateV1\":{\"status\":\"active\",\"licenseKey\":\"KEY-1\","
                        + "\"checkedAt\":" + now + ",\"cacheUntil\":" + (now + 3600000) + ",\"expiresAt\":0}}")
                .commit();
    }

    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView web = find(((ViewGroup) view).getChildAt(i));
            if (web != null) return web;
        }
        return null;
    }

    /** The window's bridge, with the window on the page it loaded, as onPageStarted leaves it. */
    static Bridge bridge(WebView web) {
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        return (Bridge) shadowOf(web).getJavascriptInterface("TalreMexNative");
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return request(url, mainFrame, false);
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** The body of a served file, as text. */
    static String text(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the window's last script holds the text, and gives that script. */
    static String js(WebView web, String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(text)) return js;
            Thread.sleep(25);
        }
        fail("the page was not given: " + text + "; its last script: " + shadowOf(web).getLastEvaluatedJavascript());
        return null;
    }

    /** Waits for the window's last script to call the page's function, and gives its arguments. */
    static JSONArray call(WebView web, String function) throws Exception {
        String js = js(web, function + "(");
        return new JSONArray("[" + js.substring(js.lastIndexOf(function + "(") + function.length() + 1,
                js.lastIndexOf(')')) + "]");
    }
}
