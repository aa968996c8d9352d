/*
 * Shows one of TalreMex's bundled pages in a dialog-sized WebView, set up through the same Web and
 * Bridge calls as the main screen but with no page-event callbacks. The page comes from the "path"
 * extra and is checked by Web.ownPage before being appended to the __talremex__ prefix.
 */
package net.talremex.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.webkit.WebView;

/**
 * A small floating window showing one TalreMex page.
 */
public final class PopupActivity extends Activity {
    private WebView web;
    private Bridge bridge;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);     // the page draws its own surface
        setContentView(web);

        // At most 340 dp or 94 % of the screen width, 80 % of its height.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            340f, dm));
        // At 1080 px wide and density 3, 340 dp is 1020 px and 94 % is 1015 px, so the width is
        // 1015.
        getWindow().setLayout(Math.min(width, Math.round(dm.widthPixels * 0.94f)),
            Math.round(dm.heightPixels * 0.8f));

        bridge = new Bridge(this, web, "popup");
        Web.setUp(this, web, bridge);
        web.setWebViewClient(Web.client(this, getAssets(), bridge, null));

        // A missing extra gives null, which goes to Web.ownPage like any other value.
        String path = getIntent().getStringExtra("path");
        // TalreMex's own pages only; anything else falls back to popup.html
        web.loadUrl(Web.BASE
            + (Web.ownPage(path) ? path : "popup.html"));
    }

    @Override protected void onDestroy() {
        // The bridge is closed before the WebView it was built on is destroyed.
        bridge.close();
        web.destroy();
        super.onDestroy();
    }
}
