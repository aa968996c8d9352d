/*
 * Tests what each window's WebView client serves and the bridge calls the pages make. Each test
 * stores a licence and opens the main screen with its WebView and bridge, and popup builds popup
 * windows for a given path. The tests cover the scripts injected when a page finishes and which
 * files each window's bridge is served. They also cover storage shared by all windows, with change
 * events sent to the others, and messages between page and popup through send, deliver and reply.
 * The rest check which pages and links may open, and where each is opened.
 */
package net.talremex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The web files as the windows get them, and the natives that the pages call. */
@RunWith(RobolectricTestRunner.class)
public class WebFilesTest {

    private AssetManager assets;
    /**
     * Built with a licence already stored, so it stays open rather than going back to the gate.
     */
    private MainActivity main;
    private WebView pageView;
    private Bridge page;

    @Before public void mainScreen() {
        assets = Host.app().getAssets();
        Host.licence();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pageView = Host.webView(main);
        page = Host.bridge(pageView);
    }

    /**
     * Opens a popup window for the given path, with its lifecycle already set up, and returns its
     * controller.
     */
    private ActivityController<PopupActivity> popup(String path) {
        return Robolectric.buildActivity(PopupActivity.class,
                new Intent(Host.app(), PopupActivity.class).putExtra("path", path)).setup();
    }

    @Test public void mainScreenRunsTheContentScriptsAndTheSignInHelp() throws Exception {
        // When the Web App finishes loading, one bundle is evaluated, with the token filled in, no
        // %TOKEN% or %MANIFEST% placeholders left, and the back and licence hooks included.
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, Web.WEB_APP);
        String bundle = shadowOf(pageView).getLastEvaluatedJavascript();
        assertTrue(bundle.contains("'" + page.token + "'"));
        assertFalse(bundle.contains("%TOKEN%") || bundle.contains("%MANIFEST%"));
        assertTrue(bundle.contains("__talremexBack") && bundle.contains("talremexLicense(function"));
        assertEquals(Web.WEB_APP, MainActivity.currentUrl);

        // On the EA sign-in page, the evaluated script is the asset app/logowanie.js and nothing
        // more.
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, "https://signin.ea.com/p/juno/login");
        assertEquals(Web.text(assets, "app/logowanie.js"), shadowOf(pageView).getLastEvaluatedJavascript());
    }

    @Test public void eachRoleIsServedItsOwnFiles() throws Exception {
        // The main page's bridge gets content.js from the asset ext/content.js.
        assertEquals(Web.text(assets, "ext/content.js"),
                Host.text(Web.serve(assets, Host.request(Web.BASE + "content.js", false), page)));
        WebResourceResponse css = Web.serve(assets, Host.request(Web.BASE + "__app__/trader-app.css", false), page);
        assertEquals("text/css", css.getMimeType());
        // For the main page's bridge, each of these is 404, the popup page, the manifest, the gate
        // and shim scripts, and a path that climbs with "../".
        for (String refused : new String[] {"popup.html", "manifest.json", "__app__/gate.js", "__app__/shim.js", "../x.js"}) {
            assertEquals(refused, 404, Web.serve(assets, Host.request(Web.BASE + refused, false), page).getStatusCode());
        }

        PopupActivity window = popup("popup.html").get();
        Bridge popupBridge = Host.bridge(Host.webView(window));
        String html = Host.text(Web.serve(assets, Host.request(Web.BASE + "popup.html", true), popupBridge));
        // "<head>" is six characters, so hookUp begins right after the tag, where the hook-up
        // script must come first.
        String hookUp = html.substring(html.indexOf("<head>") + 6);
        assertTrue(hookUp.startsWith("<script>"));
        assertTrue(hookUp.contains("'" + popupBridge.token + "'"));
        assertTrue(hookUp.indexOf("__app__/popup-app.css") < hookUp.indexOf("__app__/popup-app.js"));
        assertFalse(hookUp.contains("__app__/gate.js"));
        // The popup page is served only as a main-frame request. The popup's bridge, unlike the
        // main page's, is served gate.js.
        assertEquals(404, Web.serve(assets, Host.request(Web.BASE + "popup.html", false), popupBridge).getStatusCode());
        assertEquals("text/javascript",
                Web.serve(assets, Host.request(Web.BASE + "__app__/gate.js", false), popupBridge).getMimeType());

        // A path that climbs out with "../" falls back to popup.html.
        assertEquals(Web.BASE + "popup.html", shadowOf(Host.webView(popup("../secret.html").get())).getLastLoadedUrl());
    }

    @Test public void storageIsSharedByAllWindows() throws Exception {
        WebView popupView = Host.webView(popup("options.html").get());
        Bridge options = Host.bridge(popupView);

        // A write from the options window reaches the main page as __talremexStorageChanged, with
        // the changes in the second argument, keyed by name with newValue.
        options.storageSet(options.token, "sync", "{\"sound\":false,\"n\":1}");
        JSONObject changes = new JSONObject(Host.call(pageView, "__talremexStorageChanged").getString(1));
        assertFalse(changes.getJSONObject("sound").getBoolean("newValue"));
        assertEquals("{\"sound\":false,\"n\":1}", page.storageGet(page.token, "sync"));

        // Removing n from the page notifies the options window, with n's old value of 1.
        page.storageRemove(page.token, "sync", "[\"n\"]");
        assertEquals("{\"sound\":false}", options.storageGet(options.token, "sync"));
        changes = new JSONObject(Host.call(popupView, "__talremexStorageChanged").getString(1));
        assertEquals(1, changes.getJSONObject("n").getInt("oldValue"));
        options.storageClear(options.token, "sync");
        assertEquals("{}", page.storageGet(page.token, "sync"));

        // A wrong token leaves storage untouched.
        options.storageSet("not-the-token", "sync", "{\"sound\":true}");
        assertEquals("{}", page.storageGet(page.token, "sync"));
        // Once the main window's client has been told of a page starting on an ea.com news page, a
        // write through its bridge leaves storage empty even with the right token.
        shadowOf(pageView).getWebViewClient().onPageStarted(pageView, "https://www.ea.com/en/news", null);
        page.storageSet(page.token, "sync", "{\"sound\":true}");
        assertEquals("{}", options.storageGet(options.token, "sync"));
    }

    @Test public void messagesGoBetweenPageAndPopup() throws Exception {
        WebView popupView = Host.webView(popup("popup.html").get());
        Bridge popupBridge = Host.bridge(popupView);
        // pageTab reports the main page's URL only after that page has finished loading.
        shadowOf(pageView).getWebViewClient().onPageFinished(pageView, Web.WEB_APP);
        assertEquals(Web.WEB_APP, new JSONObject(popupBridge.pageTab(popupBridge.token)).getString("url"));

        popupBridge.send(popupBridge.token, "page", "{\"type\":\"state\"}", "cb1");
        // The page gets the message with a reply id as the second argument, and answering that id
        // sends the answer to the popup under cb1.
        String replyId = Host.call(pageView, "__talremexDeliver").getString(1);
        page.reply(page.token, replyId, "{\"running\":true}");
        assertEquals("[\"cb1\",\"{\\\"running\\\":true}\"]", Host.call(popupView, "__talremexReply").toString());

        // Sent to the popup, the message arrives as the first argument of its __talremexDeliver.
        page.send(page.token, "popup", "{}", "cb2");
        assertEquals("{}", Host.call(popupView, "__talremexDeliver").getString(0));
    }

    @Test public void ownPagesOpenInThePopupAndOnlyTalremexLinksLeave() throws Exception {
        // Of these four calls, only the own page and the talremex.net link open anything; the
        // other two start no activity.
        page.openPage(page.token, "options.html");
        page.openPage(page.token, "https://evil.example/options.html");
        page.openUrl(page.token, "https://talremex.net/help");
        page.openUrl(page.token, "https://evil.example/");
        Host.idle();
        // Robolectric gives the newest first.
        assertEquals("https://talremex.net/help", shadowOf(main).getNextStartedActivity().getDataString());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("options.html", opened.getStringExtra("path"));
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());

        PopupActivity window = popup("popup.html").get();
        Bridge popupBridge = Host.bridge(Host.webView(window));
        pageView.loadUrl(Web.WEB_APP + "#/club");
        // reloadEa closes the popup and reloads the main page like a fresh sign-in: clear
        // talremexAutoLoginV1, and on the callback load the Web App without #/club.
        popupBridge.reloadEa(popupBridge.token);
        Host.idle();
        assertTrue(window.isFinishing());
        assertTrue(shadowOf(pageView).getLastEvaluatedJavascript().contains("removeItem('talremexAutoLoginV1')"));
        shadowOf(pageView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(Web.WEB_APP, shadowOf(pageView).getLastLoadedUrl());
    }

    @Test public void linksFollowTheWindowsRules() {
        WebViewClient client = shadowOf(pageView).getWebViewClient();
        // The EA sign-in page may load inside the window, so the client does not override it.
        assertFalse(client.shouldOverrideUrlLoading(pageView, Host.request("https://signin.ea.com/p/juno/login", true)));
        // A tapped link to another ea.com page is blocked with a toast, and nothing is opened.
        assertTrue(client.shouldOverrideUrlLoading(pageView, Host.request("https://www.ea.com/en/news", true, true)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("leads off the Web App"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // A talremex.net link is taken out of the WebView and opened by an activity.
        assertTrue(client.shouldOverrideUrlLoading(pageView, Host.request("https://talremex.net/", true)));
        assertEquals("https://talremex.net/", shadowOf(main).getNextStartedActivity().getDataString());

        pageView.loadUrl(Web.WEB_APP + "#/club");
        // A page starting on a foreign host sends the window back to the Web App.
        client.onPageStarted(pageView, "https://evil.example/", null);
        assertEquals(Web.WEB_APP, shadowOf(pageView).getLastLoadedUrl());

        Activity window = popup("popup.html").get();
        WebView popupView = Host.webView(window);
        // A popup window whose page starts at the Web App finishes itself.
        shadowOf(popupView).getWebViewClient().onPageStarted(popupView, Web.WEB_APP, null);
        assertTrue(window.isFinishing());
    }
}
