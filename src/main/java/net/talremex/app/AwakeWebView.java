/*
 * Keeps a WebView behaving as visible while the page reports a running trader, by masking window
 * visibility changes. onWindowVisibilityChanged always records the real value, traderChanged flips
 * the flag and replays a hidden state when the trader stops, and keptAwake tells when masking is
 * in effect.
 */
package net.talremex.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView that reports its window as visible while a trader is running,
 * whatever the real window visibility is, so the page keeps rendering.
 */
final class AwakeWebView extends WebView {

    /** What the page last reported and what the window really is. */
    private boolean traderRunning = false;
    private int realVisibility = VISIBLE;

    AwakeWebView(Context context) {
        super(context);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        realVisibility = visibility;
        // While running, a hidden value reaches WebView as VISIBLE, so rendering continues.
        super.onWindowVisibilityChanged(traderRunning ? VISIBLE : visibility);
    }

    /**
     * Applies what the page reported. Only a change passes through: when the
     * trader stops, a real visibility other than visible is passed on.
     */
    void traderChanged(boolean running) {
        // Starting does not resend VISIBLE if the window is already hidden; masking applies to
        // later changes.
        if (running == traderRunning) return;
        traderRunning = running;
        if (!running && realVisibility != VISIBLE) {
            super.onWindowVisibilityChanged(realVisibility);
        }
    }

    /**
     * Whether the window is only reported visible because a trader runs.
     */
    boolean keptAwake() {
        return traderRunning && realVisibility != VISIBLE;
    }
}
