package net.talremex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The screen shown at startup. It shows TalreMex's own gate page, which checks the
 * licence and the account; the game is opened by the app, not by the page.
 */
public final class GateActivity extends Activity {

    private WebView web;
    private Bridge bridge;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);

        // A fresh licence without a signed-in account goes straight to the game.
        if (Licence.fresh(this) && !Account.signedIn(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#070B16"));
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        bridge = new Bridge(this, web, "gate");
        Web.setUp(this, web, bridge);
        web.setWebViewClient(Web.client(this, getAssets(), bridge, null));
        web.loadUrl(Web.BASE + "popup.html?" + Web.GATE_MARK);
    }

    @Override protected void onResume() {
        super.onResume();
        // Tell the page to look for a sign-in result when one may be waiting.
        if (web != null && Account.waiting(this)) {
            web.evaluateJavascript("window.__talremexAccountBack && window.__talremexAccountBack()", null);
        }
    }

    /** Keeps the latest intent when the gate is brought back to the front. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override protected void onDestroy() {
        if (bridge != null) bridge.close();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
