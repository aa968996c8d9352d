/*
 * Hosts the EA web app in one full-screen WebView once the licence check passes, and passes the
 * activity's lifecycle events on to it. onCreate builds the view, hands it to Bridge and Web, and
 * either restores or loads the page. Web's client then calls eaPageReady, which injects the
 * content scripts, or pageLost, which recreates the activity. Inside the web app, Back asks the
 * page's window.__talremexBack for a target word. The package-visible traderChanged ties a wake lock
 * to the Trader state. onDestroy releases the service, lock, bridge and WebView, and each step
 * checks for null because the gate path leaves them unset.
 */
package net.talremex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * The main screen: one WebView holding the EA web app. The coach logs in to
 * EA here, by hand; this activity does not know about passwords or accounts.
 *
 * The TalreMex panels are woven into the EA page by {@link Web}'s content scripts.
 *
 * Behaviour:
 * • the screen is kept on, and a timed wake lock is held while a Trader is running,
 * • the keep-alive service is started when the app opens,
 * • inside the web app, Back is first offered to the page's own handler,
 * • a small edge tab on the side of the screen opens the popup window.
 */
public final class MainActivity extends Activity {
    /** Intent extra asking for a fresh sign-in. */
    static final String FRESH_SIGN_IN = "talremexFreshSignIn";

    /**
     * Stays null when onCreate leaves early for the gate, which is why later callbacks check it
     * before use.
     */
    private AwakeWebView web;
    private Bridge bridge;
    /** Address of the page the content scripts were last run on. */
    static volatile String currentUrl = "";
    /**
     * Uptime in ms of the last "press again" prompt; a second Back press within 2500 ms of it
     * exits.
     */
    private long exitAskedAt = 0;

    /** Partial wake lock held while a Trader runs; times out after 6 h if never released. */
    private PowerManager.WakeLock traderLock;

    /**
     * Converts dp to whole pixels for this display; at density 2.0, dp(64) gives 128.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }

    /**
     * The small vertical "TalreMex" edge tab on the right side of the screen.
     * Tap to open the popup window, drag to move it vertically.
     */
    private TextView edgeTab() {
        // The view is laid out 64×22 dp, but the −90° rotation makes it appear 22 dp wide and 64
        // dp tall.
        int w = dp(64), h = dp(22);                       // landscape pill, rotated
        TextView tab = new TextView(this);
        tab.setText("TalreMex");
        tab.setTextColor(0xFFF5C542);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tab.setLetterSpacing(0.06f);
        tab.setGravity(Gravity.CENTER);
        tab.setIncludeFontPadding(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD9101420);
        float r = dp(10);
        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left, so only the top
        // corners are rounded; after the rotation those face left, away from the edge.
        bg.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        tab.setBackground(bg);
        // rotate the text to read bottom-to-top, anchored to the screen edge
        tab.setRotation(-90f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h,
                Gravity.END | Gravity.CENTER_VERTICAL);
        // Rotation turns about the centre, which would leave the rotated tab (w−h)/2 short of the
        // right edge; shifting it by (64−22)/2 = 21 dp puts it flush.
        tab.setTranslationX((w - h) / 2f);               // keep the rotated label in reach
        // start a little above the centre
        tab.setTranslationY(-dp(120));
        tab.setLayoutParams(lp);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // no "path" extra: the popup opens on popup.html
                startActivity(new Intent(MainActivity.this, PopupActivity.class));
            }
        });

        tab.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state, reset on every ACTION_DOWN.
            private float downY, startY;
            private boolean dragged;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen Y is used because the view itself moves during a drag, which
                        // would skew view-relative coordinates.
                        downY = e.getRawY(); startY = v.getTranslationY(); dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dy = e.getRawY() - downY;
                        // An 8 dp slop separates a tap from a drag; once it is passed, dragged
                        // stays set, so small later moves still track.
                        if (dragged || Math.abs(dy) > dp(8)) {
                            dragged = true;
                            // Keeps the tab within ±(half the parent height − 90 dp) of centre; an
                            // 800 px parent at density 1 gives a limit of 310 px.
                            float limit = (((View) v.getParent()).getHeight() / 2f) - dp(90);
                            v.setTranslationY(Math.max(-limit, Math.min(limit, startY + dy)));
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        // A drag never fires the click, and every event is consumed, so nothing
                        // falls through to the WebView.
                        if (!dragged) v.performClick();       // plain tap
                        return true;
                }
                return true;
            }
        });
        return tab;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Not authorised -> show the gate instead.
        if (!Licence.authorized(this)) { toGate(); return; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        web = new AwakeWebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(edgeTab());
        setContentView(root);

        // The "page" label sets this bridge apart from the popup's, which uses "popup".
        bridge = new Bridge(this, web, "page");
        Web.setUp(this, web, bridge);
        web.setWebViewClient(Web.client(this, getAssets(), bridge, new Web.Pages() {
            @Override public void started(String url) {}
            @Override public void eaPageReady() { inject(); }
            // recreate() saves instance state first, so the new instance goes down the
            // restoreState path.
            @Override public void pageLost() { recreate(); }
        }));

        // Restore the previous page if there is saved state, else open the EA web app.
        boolean fromScratch = saved == null || web.restoreState(saved) == null;
        // restoreState returns null when nothing could be restored, which also falls back to a
        // fresh load.
        if (fromScratch) web.loadUrl(Web.WEB_APP);

        Intent ka = new Intent(this, KeepAliveService.class);
        try {
            // From API 26 a background-started service must be started in the foreground; the
            // catch keeps onCreate going if the start is refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(ka);
            else startService(ka);
        } catch (Exception e) {
            Trace.w("keep-alive not started: " + e);  // app still works without it
        }
    }

    /** The gate Activity, for an install that is not authorised. */
    private void toGate() {
        startActivity(new Intent(this, GateActivity.class));
        // Finishing removes this activity, so Back from the gate does not return to an empty
        // screen.
        finish();
    }

    /**
     * A new intent asking for a fresh sign-in clears the auto-login marker and
     * reloads the EA web app.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls see this intent instead of the one that first launched the
        // activity.
        setIntent(intent);
        if (web == null || intent == null) return;
        if (!intent.getBooleanExtra(FRESH_SIGN_IN, false)) return;
        // The reload runs from the script's callback, so it happens only after the marker removal;
        // the JS try/catch keeps a storage error from blocking it.
        web.evaluateJavascript(
                "try{sessionStorage.removeItem('talremexAutoLoginV1')}catch(e){}",
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String ignored) {
                        web.loadUrl(Web.WEB_APP);
                    }
                });
    }

    @Override protected void onResume() {
        super.onResume();
        // Licence no longer valid: back to the gate.
        if (web != null && !Licence.authorized(this)) toGate();
    }

    private void inject() {
        currentUrl = web.getUrl() == null ? "" : web.getUrl();
        try {
            // The script text is built from assets and the bridge on every page-ready event; the
            // catch keeps a failure from crashing the activity.
            web.evaluateJavascript(Web.contentScripts(getAssets(), bridge),
                new ValueCallback<String>() {
                @Override public void onReceiveValue(String result) {
                    // address logged without query or fragment
                    Trace.i("content scripts: " + result + " on " + Trace.bare(currentUrl));
                }
            });
        } catch (Exception e) {
            Trace.e("content scripts not run: " + e);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Write the session cookies to disk.
        CookieManager.getInstance().flush();
    }

    /** Saves the page state so it can be restored when the Activity is recreated. */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The WebView may not exist if this session never started.
        try {
            if (web != null) web.saveState(out);
        } catch (Exception e) {
            Trace.w("page state not saved: " + e);
        }
    }

    @Override public void onBackPressed() {
        String path = (web != null && web.getUrl() != null) ? web.getUrl() : "";
        // Outside the web app, Back walks the WebView history first and only then falls to the
        // default, which finishes the activity.
        if (web == null || !Web.isWebApp(path)) {
            if (web != null && web.canGoBack()) { web.goBack(); return; }
            super.onBackPressed();          // leave the app
            return;
        }
        // inside the web app: the page's own back handler decides what happens
        web.evaluateJavascript(
            "(function(){try{return window.__talremexBack?window.__talremexBack():''}"
            + "catch(e){return ''}})()",
            new ValueCallback<String>() {
            @Override public void onReceiveValue(String result) {
                // evaluateJavascript hands back a JSON string, so "\"window\"" becomes window; a
                // missing handler returns '' and ends up in the exit branches.
                String target = result == null ? "" : result.replace("\"", "");
                if ("window".equals(target)) {
                    pressEscape();
                } else if ("running".equals(target)) {
                    say("Trader pracuje dalej w tle.",
                        "The Trader keeps working in the background.");
                    moveTaskToBack(true);
                } else if ("ea".equals(target) || "busy".equals(target)) {
                    return; // handled by the page
                } else if (SystemClock.uptimeMillis() - exitAskedAt < 2500) {
                    finish();                       // second press: leave
                } else {
                    exitAskedAt = SystemClock.uptimeMillis();
                    say("Naciśnij Wstecz jeszcze raz, aby wyjść.",
                        "Press Back once more to exit.");
                }
            }
        });
    }

    /** Releases the service, wake lock, bridge and page. */
    @Override protected void onDestroy() {
        // isFinishing tells a real exit from a configuration or recreate() restart, so the service
        // survives recreation.
        if (isFinishing())
            this.stopService(new Intent(this, KeepAliveService.class));
        if (traderLock != null && traderLock.isHeld()) traderLock.release();
        if (bridge != null) bridge.close();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /**
     * Holds a partial wake lock while a Trader is running and releases it when it
     * stops. The lock times out after 6 h on its own.
     */
    void traderChanged(boolean running) {
        // The WebView is told first, so it learns of the change even if the wake-lock step throws.
        if (web != null) web.traderChanged(running);
        try {
            // The lock is created only when none exists, so repeated running=true calls don't
            // stack; not reference-counted, so one release frees it.
            if (running && traderLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                traderLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talremex:trader");
                traderLock.setReferenceCounted(false);
                // 6 × 60 × 60 × 1000 = 21,600,000 ms.
                traderLock.acquire(6L * 60 * 60 * 1000);   // 6 h, then it lets go itself
            } else if (!running && traderLock != null) {
                // After the timeout the lock is no longer held, so release is skipped, and the
                // field is cleared either way.
                if (traderLock.isHeld()) traderLock.release();
                traderLock = null;
            }
        } catch (Exception e) { Trace.w("wake lock: " + e); }
    }

    /** Sends an Escape key press to the page. */
    private void pressEscape() {
        // Focus makes the synthetic keys reach the page and not another view.
        web.requestFocus();
        long t = SystemClock.uptimeMillis();
        // A down and an up with the same timestamp make one complete Escape press.
        web.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE, 0));
        web.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE, 0));
    }

    /** A short toast, Polish on Polish devices, English otherwise. */
    private void say(String pl, String en) {
        // Matches only the language code, so any Polish region gets the Polish text.
        Toast.makeText(this, "pl".equals(Locale.getDefault().getLanguage()) ? pl : en,
            Toast.LENGTH_SHORT).show();
    }
}
