package net.talremex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A window's tunnel from its page into the app. Every window (the EA page, the popup
 * and the gate) gets its own Bridge; it lives as long as its window. Storage changes
 * are handed to every open Bridge, so all windows see each other's data change.
 */
public final class Bridge {

    /** The one origin this bridge will send requests to. */
    static final String LICENSE_API = "https://api.talremex.net/";
    static final String TAG = "TalreMex";

    private final Activity activity;
    // The shared storage file. All windows' data lives here so they see each other.
    private final SharedPreferences prefs;

    final WebView view;
    final String role;

    /**
     * Unguessable. The token alone proves nothing, so the window also has to be on
     * one of its own pages right now.
     */
    final String token = UUID.randomUUID().toString();

    // The page this window is on. A request passes on either one, because the page
    // may change between a request and its reply.
    volatile String committedUrl = "";
    volatile String requestedUrl = "";

    private static final List<Bridge> OPEN = new ArrayList<>();

    // Requests waiting for a reply from another window, keyed by reply id: who asked,
    // its callback and the window asked.
    private static final Map<String, Object[]> PENDING = new HashMap<>();
    private static int replySeq;

    private static final Handler UI = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView view, String role) {
        this.activity = activity;
        this.view = view;
        this.role = role;
        this.prefs = activity.getApplicationContext()
                .getSharedPreferences("talremex-storage", Context.MODE_PRIVATE);
        synchronized (OPEN) { OPEN.add(this); }
    }

    void close() {
        synchronized (OPEN) { OPEN.remove(this); }
        // A request this window asked, or that waits on it, gets no reply once it is closed.
        synchronized (PENDING) {
            for (Iterator<Object[]> it = PENDING.values().iterator(); it.hasNext(); ) {
                Object[] hold = it.next();
                if (hold[0] == this || hold[2] == this) it.remove();
            }
        }
    }

    /** True only while this window is still on one of its own pages. */
    private boolean here(String url) {
        if ("page".equals(role)) return Web.isWebApp(url);
        return url != null && url.startsWith(Web.BASE);
    }

    /** True when the caller holds this window's token and the window is on a page it
     *  may speak from. */
    private boolean ok(String askedToken) {
        return token.equals(askedToken) && (here(committedUrl) || here(requestedUrl));
    }

    /** Push a script into this window only and only if it is still on its own page. */
    void run(final String js) {
        UI.post(new Runnable() { public void run() {
            if (here(view.getUrl())) view.evaluateJavascript(js, null);
        }});
    }

    /** jsQuote makes a string safe to splice into evaluateJavascript. */
    private static String jsQuote(String s) {
        return JSONObject.quote(s == null ? "null" : s);
    }

    // ---- storage ----

    private JSONObject read(String area) {
        try { return new JSONObject(prefs.getString(area, "{}")); }
        catch (JSONException e) { return new JSONObject(); }
    }

    private void write(String area, JSONObject data, JSONObject changes) {
        prefs.edit().putString(area, data.toString()).apply();
        if (changes.length() == 0) return;
        // Tell EVERY window, not just this one, so a popup open next to EA sees the change.
        String js = "window.__talremexStorageChanged && window.__talremexStorageChanged("
                + jsQuote(area) + "," + jsQuote(changes.toString()) + ")";
        synchronized (OPEN) {
            for (Bridge b : OPEN) b.run(js);
        }
    }

    @JavascriptInterface public String storageGet(String token, String area) {
        if (!ok(token)) return "{}";
        synchronized (Bridge.class) {
            return read(area).toString();
        }
    }

    @JavascriptInterface public void storageSet(String token, String area, String json) {
        if (!ok(token)) return;
        synchronized (Bridge.class) {
            try {
                JSONObject data = read(area);
                JSONObject patch = new JSONObject(json);
                JSONObject changes = new JSONObject();
                Iterator<String> it = patch.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    Object nv = patch.get(k);
                    Object ov = data.opt(k);
                    // A change is only reported when the value really changed.
                    if (ov == null || !String.valueOf(ov).equals(String.valueOf(nv))) {
                        JSONObject ch = new JSONObject();
                        if (ov != null) ch.put("oldValue", ov);
                        ch.put("newValue", nv);
                        changes.put(k, ch);
                    }
                    data.put(k, nv);
                }
                write(area, data, changes);
            } catch (JSONException e) { Trace.w("storageSet " + e); }
        }
    }

    @JavascriptInterface public void storageRemove(String token, String area, String keysJson) {
        if (!ok(token)) return;
        synchronized (Bridge.class) {
            try {
                JSONObject data = read(area);
                JSONArray keys = new JSONArray(keysJson);
                JSONObject changes = new JSONObject();
                for (int i = 0; i < keys.length(); i++) {
                    String k = keys.getString(i);
                    if (data.has(k)) {
                        changes.put(k, new JSONObject().put("oldValue", data.get(k)));
                        data.remove(k);
                    }
                }
                write(area, data, changes);
            } catch (JSONException e) { Trace.w("storageRemove " + e); }
        }
    }

    @JavascriptInterface public void storageClear(String token, String area) {
        if (!ok(token)) return;
        synchronized (Bridge.class) {
            try {
                JSONObject data = read(area);
                JSONObject changes = new JSONObject();
                Iterator<String> it = data.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    changes.put(k, new JSONObject().put("oldValue", data.get(k)));
                }
                write(area, new JSONObject(), changes);
            } catch (JSONException e) { Trace.w("storageClear " + e); }
        }
    }

    // ---- tabs ----
    // Tells the asker the address the page is on.

    @JavascriptInterface public String pageTab(String token) {
        if (!ok(token)) return "null";
        // Nothing to give before there is a page window.
        if (find("page", null) == null) return "null";
        try {
            return new JSONObject()
                    .put("id", 1).put("windowId", 1).put("active", true)
                    .put("url", MainActivity.currentUrl == null ? "" : MainActivity.currentUrl).toString();
        } catch (JSONException e) { return "null"; }
    }

    // ---- messages between windows ----
    // A popup's message goes to the page and a page's message to the popup, and
    // gets an empty answer if there is none.

    private static Bridge find(String role, Bridge except) {
        synchronized (OPEN) {
            // The newest one is the one the user is looking at.
            for (int i = OPEN.size() - 1; i >= 0; i--) {
                Bridge b = OPEN.get(i);
                if (b.role.equals(role) && b != except) return b;
            }
            return null;
        }
    }

    /**
     * Hand a message to the other window, and remember who asked. The reply is
     * matched up with it by that id.
     */
    @JavascriptInterface public void send(String token, String toRole, String msg, String cb) {
        if (!ok(token)) return;
        // Anything not addressed to the page goes to the popup.
        String target = "page".equals(toRole) ? "page" : "popup";
        Bridge to = find(target, this);
        if (to == null) {
            run("window.__talremexReply(" + jsQuote(cb) + "," + jsQuote("{\"none\":true}") + ")");
            return;
        }
        String reply;
        synchronized (PENDING) {
            reply = "r" + (++replySeq);
            PENDING.put(reply, new Object[]{this, cb, to});
        }
        to.run("window.__talremexDeliver(" + jsQuote(msg) + "," + jsQuote(reply) + ")");
    }

    @JavascriptInterface public void reply(String token, String reply, String msg) {
        if (!ok(token)) return;
        Object[] hold;
        synchronized (PENDING) { hold = PENDING.remove(reply); }
        if (hold != null) {
            ((Bridge) hold[0]).run("window.__talremexReply(" + jsQuote((String) hold[1])
                    + "," + jsQuote(msg) + ")");
        }
    }

    // ---- licence API requests ----
    // Answers only addresses that begin with the API, and refuses everything else.

    @JavascriptInterface public void http(String token, final String method, final String url,
            final String headers, final String body, final String cb) {
        if (!ok(token)) return;
        if (url == null || !url.startsWith(LICENSE_API)) {
            run("window.__talremexReply(" + jsQuote(cb) + "," + jsQuote("{\"error\":\"not allowed\"}") + ")");
            return;
        }
        new Thread(new Runnable() { public void run() {
            JSONObject out = new JSONObject();
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);

                JSONObject h = new JSONObject(headers == null ? "{}" : headers);
                Iterator<String> it = h.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    conn.setRequestProperty(k, h.getString(k));
                }

                if (body != null && !"GET".equals(method)) {
                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                    os.close();
                }

                int status = conn.getResponseCode();
                InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                if (is != null) {
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                    is.close();
                }

                JSONObject respHeaders = new JSONObject();
                String ct = conn.getContentType();
                if (ct != null) respHeaders.put("content-type", ct);

                out.put("status", status)
                   .put("statusText", conn.getResponseMessage())
                   .put("headers", respHeaders)
                   .put("body", buf.toString("UTF-8"));
            } catch (Exception e) {
                try { out.put("error", "Failed to fetch"); } catch (JSONException ignore) {}
                Trace.w("licence call failed: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }

            Bridge.this.run("window.__talremexReply(" + jsQuote(cb) + "," + jsQuote(out.toString()) + ")");
        }}).start();
    }

    // ---- license gate ----
    // The gate page asks the app to open the game; only the gate window may ask.

    @JavascriptInterface public void unlock(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        if (!Licence.authorized(activity)) return;

        UI.post(new Runnable() { public void run() {
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.finish();
        }});
    }

    /** Open the TalreMex account screen to sign in, or to register. */
    @JavascriptInterface public void accountLogin(String token, final String mode) {
        if (!ok(token) || !"gate".equals(role)) return;
        UI.post(new Runnable() { public void run() {
            Account.start(activity, "register".equals(mode));
        }});
    }

    /** Fetch the result of the sign-in and hand it to the page. */
    @JavascriptInterface public void accountResult(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            String json = Account.takeResult(c);
            Bridge.this.run("window.__talremexAccountDone && window.__talremexAccountDone(" + jsQuote(json) + ")");
        }}).start();
    }

    /** The account information as JSON. */
    @JavascriptInterface public String accountInfo(String token) {
        if (!ok(token) || !"gate".equals(role)) return "{}";
        return Account.info(activity);
    }

    /** Attach a licence key to the account. */
    @JavascriptInterface public void accountAttach(String token, final String licenseKey) {
        if (!ok(token) || !"gate".equals(role)) return;
        if (licenseKey == null || licenseKey.length() > 120) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            String json = Account.attach(c, licenseKey.trim());
            Bridge.this.run("window.__talremexAttachDone && window.__talremexAttachDone(" + jsQuote(json) + ")");
        }}).start();
    }

    /** The account's active key. */
    @JavascriptInterface public void accountKeys(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            String json = Account.activeKey(c);
            Bridge.this.run("window.__talremexKeysDone && window.__talremexKeysDone(" + jsQuote(json) + ")");
        }}).start();
    }

    /**
     * Start the game. When a different account is asked for, all cookies are removed
     * first, and the game opens only once that is done.
     */
    @JavascriptInterface public void openEa(String token, final boolean fresh) {
        if (!ok(token) || !"gate".equals(role)) return;
        if (!Licence.authorized(activity)) return;

        UI.post(new Runnable() { public void run() {
            final Runnable go = new Runnable() { public void run() {
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .putExtra(MainActivity.FRESH_SIGN_IN, fresh));
            }};
            if (!fresh) { go.run(); return; }

            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(new ValueCallback<Boolean>() {
                public void onReceiveValue(Boolean ok) {
                    cm.flush();
                    go.run();
                }
            });
        }});
    }

    // ---- update ----

    /** Ask whether there is something newer; a JSON object comes back. */
    @JavascriptInterface public void updateCheck(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            String json = Updater.check(c);
            Bridge.this.run("window.__talremexUpdateFound && window.__talremexUpdateFound(" + jsQuote(json) + ")");
        }}).start();
    }

    @JavascriptInterface public void updateInstall(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            Updater.install(c, Bridge.this);
        }}).start();
    }

    /** Report the update's state and progress to the page. */
    void updateState(final String state, final int percent) {
        run("window.__talremexUpdateState && window.__talremexUpdateState(" + jsQuote(state) + "," + percent + ")");
    }

    /** Sign out of the TalreMex account and show the account screen again. */
    @JavascriptInterface public void accountLogout(String token) {
        if (!ok(token) || !"gate".equals(role)) return;
        final Context c = activity.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            Account.logout(c);
            Bridge.this.run("window.__talremexAccountShow && window.__talremexAccountShow()");
        }}).start();
    }

    /**
     * Reload the EA page and close the popup. The autologin flag is cleared first.
     */
    @JavascriptInterface public void reloadEa(String token) {
        if (!ok(token) || !"popup".equals(role)) return;

        final Bridge page = find("page", null);
        UI.post(new Runnable() { public void run() {
            if (page != null) {
                page.view.evaluateJavascript("try{sessionStorage.removeItem('talremexAutoLoginV1')}catch(e){}",
                        new ValueCallback<String>() { public void onReceiveValue(String s) {
                            page.view.loadUrl(Web.WEB_APP);
                        }});
            }
            activity.finish();
        }});
    }

    /**
     * The page reports that the trader has started or stopped.
     */
    @JavascriptInterface public void traderState(String token, final boolean on) {
        if (!ok(token) || !"page".equals(role)) return;
        if (!(activity instanceof MainActivity)) return;
        UI.post(new Runnable() { public void run() { ((MainActivity) activity).traderChanged(on); }});
    }

    /**
     * Open one of our own pages in a popup window. Anything outside our own pages is
     * refused.
     */
    @JavascriptInterface public void openPage(String token, final String path) {
        if (!ok(token) || !Web.ownPage(path)) return;
        UI.post(new Runnable() { public void run() {
            activity.startActivity(new Intent(activity, PopupActivity.class).putExtra("path", path));
        }});
    }

    /**
     * Open a TalreMex link outside the app. Other links are refused.
     */
    @JavascriptInterface public void openUrl(String token, final String url) {
        if (!ok(token) || !Web.talremexLink(url)) return;
        UI.post(new Runnable() { public void run() { Web.openOutside(activity, url); }});
    }
}
