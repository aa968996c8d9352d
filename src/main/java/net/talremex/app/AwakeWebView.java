/*
 * Keeps a WebView behaving as visible while the page reports a running trader, by masking window
 * visibility changes. onWindowVisibilityChanged always records the real value, traderChanged flips
 * the flag and, while the window is hidden, replays VISIBLE when the trader starts and the hidden
 * state when it stops, and keptAwake tells when masking is in effect.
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
     * Applies what the page reported. Only a change passes through: while the
     * window is hidden, starting passes on VISIBLE and stopping the real visibility.
     */
    void traderChanged(boolean running) {
        if (running == traderRunning) return;
        traderRunning = running;
        if (realVisibility != VISIBLE) {
            super.onWindowVisibilityChanged(running ? VISIBLE : realVisibility);
        }
    }

    /**
     * Whether the window is only reported visible because a trader runs.
     */
    boolean keptAwake() {
        return traderRunning && realVisibility != VISIBLE;
    }
}
