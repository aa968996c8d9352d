/*
 * Serves bundled asset files to a WebView under a fixed URL prefix and builds the injected scripts
 * from asset templates. It also decides which URLs each window may show. The client returned by
 * client routes every request through serve. serve and the navigation hooks both read Bridge.role
 * and write its requestedUrl and committedUrl, so a window's role must be set before loading
 * starts. Templates and the manifest-derived patterns are built lazily, once per process, under
 * the class lock; the per-bridge token is substituted on every call. Paths are checked for
 * traversal before any asset is read, and the page role only gets files the manifest lists.
 */
package net.talremex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web-accessible files from the manifest, the shim, and the wiring of a page WebView.
 */
final class Web {

    /** Path part under which the app's own files are served. */
    private static final String APP_PATH = "__app__/";
    /** The page we activate on (the EA Web App under our path). */
    static final String BASE = "https://www.ea.com/ea-sports-fc/ultimate-team/web-app/__talremex__/";
    /** The real EA Web App page spot (without our path = pure EA, no extension). */
    static final String WEB_APP = "https://www.ea.com/ea-sports-fc/ultimate-team/web-app/";
    /** Marker in a URL under BASE: Web.serve recognises it and serves the gate. */
    static final String GATE_MARK = "talremex-gate=1";
    /** Place for the session token in templates. */
    private static final String TOKEN_MARK = "%TOKEN%";

    /** MIME types by file extension. */
    private static final Map<String, String> TYPES = new HashMap<>();
    static {
        // Keys are lower-case extensions without the dot; serve lower-cases the extension before
        // lookup, and anything not in the table is sent as application/octet-stream.
        TYPES.put("js", "text/javascript");
        TYPES.put("css", "text/css");
        TYPES.put("html", "text/html");
        TYPES.put("json", "application/json");
        TYPES.put("png", "image/png");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("webp", "image/webp");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("woff", "font/woff");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("wav", "audio/wav");
        TYPES.put("txt", "text/plain");
    }

    /**
     * Static helpers only, so no instances.
     */
    private Web() {
    }

    /**
     * Copies the whole asset into memory in 16 KiB chunks; the loop ends when read returns -1 at
     * end of stream, and both streams are closed even if reading throws.
     */
    private static byte[] bytes(AssetManager manager, String path) throws IOException {
        try (InputStream input = manager.open(path); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /** Text of an asset file. */
    static String text(AssetManager manager, String path) throws IOException {
        // Decodes the asset as UTF-8, so templates and scripts must be stored in that encoding.
        return new String(bytes(manager, path), StandardCharsets.UTF_8);
    }

    /** Shim template with URLs and test date filled in, session token still as a mark. */
    private static String shimTemplate;

    /**
     * The first call reads two assets; later calls return the cached string, and the lock keeps
     * concurrent request threads from building it twice.
     */
    private static synchronized String shimTemplate(AssetManager manager) throws IOException {
        if (shimTemplate == null) {
            String source = text(manager, "app/shim.js")
                    .replace("%BASE%", BASE);
            Licence.testOpen();
            // %BASE% is replaced before the manifest text is inserted, so a %BASE% inside the
            // manifest itself is left as written; %TOKEN% is deliberately left in for per-bridge
            // filling.
            shimTemplate = source
                    .replace("%TEST_UNTIL%", String.valueOf(0L))
                    .replace("%MANIFEST%", text(manager, "ext/manifest.json"));
        }
        return shimTemplate;
    }

    /** The shim with the role session token filled in. */
    private static String shim(AssetManager manager, Bridge bridge) throws IOException {
        // The token is filled in on each call, so the shared cached template never carries any
        // bridge's token.
        return shimTemplate(manager).replace(TOKEN_MARK, bridge.token);
    }

    // The content scripts, bundled into one script. Assembled once; only the token is filled in
    // each time.
    private static String scriptsTemplate;

    /**
     * The template is built once under the class lock, then copied to a local so the token
     * replacement runs outside the lock.
     */
    static String contentScripts(AssetManager manager, Bridge bridge) throws IOException {
        String cached;
        synchronized (Web.class) {
            if (scriptsTemplate == null) {
                StringBuilder sb = new StringBuilder();
                // The wrapper returns 'already' on a second evaluation in the same document, so
                // the shim and content scripts never run twice on one page.
                sb.append("(function () {\n")
                        .append("if (window.__talremexInjected) { return 'already'; }\n")
                        .append("window.__talremexInjected = true;\n")
                        .append(shimTemplate(manager)).append("\n;\n");
                // Content scripts get the chrome object built by the shim.
                sb.append("var __talremexChrome = window.__talremexMakeChrome();\n");
                // app-mode.js runs after the chrome object is made but before the bridge globals
                // are deleted, so it can still reach them.
                sb.append(text(manager, "app/app-mode.js")).append("\n;\n");
                // Bridges the content scripts must not see are removed from window.
                sb.append("[\"__talremexMakeChrome\", \"__talremexUnlock\", \"__talremexReloadEa\", ")
                        .append("\"__talremexTraderState\", \"__talremexAppFile\", \"__talremexFile\"]")
                        .append(".forEach(function (name) { try { delete window[name]; } ")
                        .append("catch (error) { window[name] = undefined; } });\n")
                        .append("(function (chrome) {\n");
                // Order matters: the three files run in this sequence inside a function whose
                // chrome parameter is the object made by the shim, not window.chrome.
                String[] scripts = {"settings.js", "license-state.js", "content.js"};
                for (String file : scripts) {
                    sb.append(text(manager, "ext/" + file)).append("\n;\n");
                }
                // The script ends by returning 'injected', which becomes the result of
                // evaluateJavascript on a first injection.
                scriptsTemplate = sb.append("}).call(window, __talremexChrome);\n")
                        .append("return 'injected';\n})();").toString();
            }
            cached = scriptsTemplate;
        }
        // Every occurrence of %TOKEN% in the shim and the bundled files gets this bridge's token.
        return cached.replace(TOKEN_MARK, bridge.token);
    }

    /** Sets up a WebView; content debugging stays off. */
    static void setUp(Activity activity, WebView webView, Bridge bridge) {
        // This setting is static and applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so every view that needs them must go
        // through this method.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // The bridge object's annotated methods become callable from page scripts as
        // window.TalreMexNative.
        webView.addJavascriptInterface(bridge, "TalreMexNative");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Returning true marks the message handled, which suppresses the default logging
                // of console output.
                return true; // page logs to the void
            }
        });
    }

    /**
     * The file list from the manifest, compiled once to regular expressions (one '*' in the
     * manifest always stands for a single name, without '/').
     */
    private static List<Pattern> pageFiles;

    private static Pattern glob(String pattern) {
        StringBuilder re = new StringBuilder();
        String[] parts = pattern.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                re.append("[^/]*");
            }
            re.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(re.toString());
    }

    /**
     * Patterns are tested with matches(), so the whole path relative to BASE must fit, including
     * the "__app__/" prefix for app files.
     */
    private static synchronized boolean forPage(AssetManager manager, String file) throws IOException {
        if (pageFiles == null) {
            List<Pattern> list = new ArrayList<>();
            try {
                JSONArray groups = new JSONObject(text(manager, "ext/manifest.json"))
                        .getJSONArray("web_accessible_resources");
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray resources = groups.getJSONObject(i).getJSONArray("resources");
                    for (int j = 0; j < resources.length(); j++) {
                        list.add(glob(resources.getString(j)));
                    }
                }
            } catch (JSONException e) {
                // A JSON error becomes an IOException, so serve answers 404; pageFiles stays null
                // and the manifest is parsed again on the next call.
                throw new IOException("manifest: " + e);
            }
            // Our own bundle styles are also visible to the page.
            list.add(glob("__app__/trader-app.css"));
            // These two are added beside the manifest entries because app files are matched with
            // their "__app__/" prefix.
            list.add(glob("__app__/listy-app.css"));
            pageFiles = list;
        }
        for (Pattern p : pageFiles) {
            if (p.matcher(file).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Script text inlined into a script tag: "</" would close the tag early; the browser reads
     * "<\/" in scripts as "</".
     */
    private static String inline(String script) {
        // For example "a</script>b" becomes "a<\/script>b", which keeps the script element open
        // while the script still sees the same string.
        return script.replace("</", "<\\/");
    }

    /**
     * Serves files under BASE from the assets. The page role gets only files listed in the
     * manifest; extension pages are served only to other roles.
     */
    static WebResourceResponse serve(AssetManager manager, WebResourceRequest request, Bridge bridge) {
        String url = request.getUrl().toString();
        // The main-frame URL is recorded before the BASE check, so foreign navigations are tracked
        // too; onPageStarted clears it again.
        if (request.isForMainFrame()) {
            bridge.requestedUrl = url;
        }
        // Returning null lets the WebView load the request from the network.
        if (!url.startsWith(BASE)) {
            return null; // foreign part, normal network
        }
        String file = url.substring(BASE.length());
        // The gate flag is taken from the whole URL, query and fragment included, before they are
        // cut away.
        boolean gate = url.contains(GATE_MARK);
        // Query then fragment are dropped, so "popup.html?x=1#y" is looked up as "popup.html".
        int q = file.indexOf('?');
        if (q >= 0) {
            file = file.substring(0, q);
        }
        int hash = file.indexOf('#');
        if (hash >= 0) {
            file = file.substring(0, hash);
        }
        boolean page = "page".equals(bridge.role);

        try {
            // Empty paths, any ".." and backslashes are refused before an asset is opened, so no
            // request can leave the ext/ or app/ folders.
            if (file.isEmpty() || file.contains("..") || file.contains("\\")) {
                throw new IOException("no");
            }
            byte[] body;
            if (file.endsWith(".html")) {
                // Extension pages only in main frames outside the page role, with the shim and
                // our bundle put in right after <head>.
                if (page || !request.isForMainFrame() || !ownPage(file)) {
                    // The .html test comes first, so an "__app__/x.html" path lands here and is
                    // refused because only popup.html and options.html pass ownPage.
                    throw new IOException("not here");
                }
                String html = text(manager, "ext/" + file);
                String hookUp = "<script>" + inline(shim(manager, bridge)) + "</script>"
                        + "<script>window.chrome = window.__talremexMakeChrome(); delete window.__talremexMakeChrome;</script>"
                        + "<link rel=\"stylesheet\" href=\"__app__/popup-app.css\">";
                if (gate) {
                    // The gate instead of the popup's own script.
                    hookUp += "<link rel=\"stylesheet\" href=\"__app__/gate-app.css\">"
                            + "<script src=\"__app__/gate.js\"></script>";
                } else {
                    hookUp += "<script src=\"__app__/popup-app.js\" defer></script>";
                }
                String lower = html.toLowerCase(Locale.ROOT);
                // Only a literal "<head>" is found, case-insensitively; 6 is its length, so the
                // hook-up goes right after the tag. A head tag with attributes is not matched and
                // the hook-up is put in front of the file instead.
                int at = lower.indexOf("<head>");
                if (at >= 0) {
                    html = html.substring(0, at + 6) + hookUp + html.substring(at + 6);
                } else {
                    html = hookUp + html;
                }
                body = html.getBytes(StandardCharsets.UTF_8);
            } else if (file.startsWith(APP_PATH)) {
                // The name after "__app__/" maps directly to app/, so subfolders are refused by
                // the '/' check.
                String name = file.substring(APP_PATH.length());
                // Only plain files from app/, never the shim; for pages only those from the manifest.
                if (name.isEmpty() || name.contains("/") || "shim.js".equals(name)
                        || (page && !forPage(manager, file))) {
                    // shim.js is never served raw, since its template still carries the manifest
                    // and the token mark.
                    throw new IOException("not here");
                }
                body = bytes(manager, "app/" + name);
            } else {
                // Anything else maps to ext/, and for the page role it must match a manifest
                // pattern.
                if (page && !forPage(manager, file)) {
                    throw new IOException("not here");
                }
                body = bytes(manager, "ext/" + file);
            }
            // If there is no dot, lastIndexOf gives -1 and the whole name is used, which then
            // falls back to octet-stream; "fonts/a.WOFF2" gives "woff2".
            String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String type = TYPES.containsKey(ext) ? TYPES.get(ext) : "application/octet-stream";
            WebResourceResponse response = new WebResourceResponse(type,
                    type.startsWith("text/") || type.endsWith("json") ? "utf-8" : null,
                    new ByteArrayInputStream(body));
            Map<String, String> headers = new HashMap<>();
            // no-store keeps the WebView from caching the answers, so each request returns the
            // bundled assets anew and carries the current token.
            headers.put("Cache-Control", "no-store");
            response.setResponseHeaders(headers);
            return response;
        } catch (IOException e) {
            // Missing or refused files get an empty 404.
            Trace.w("no file " + file + " for " + bridge.role);
            // A 404 is returned rather than null, so a refused or missing path is never fetched
            // from the real server.
            Map<String, String> empty = new HashMap<>();
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", empty,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    /** HTTPS and a host (or a subdomain of it) from the list. */
    private static boolean onSite(String url, String[] sites) {
        // Only https URLs pass; a backslash is refused before Uri parses the host.
        if (url == null || !url.startsWith("https://") || url.contains("\\")) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String site : sites) {
            // A match is the exact host or a dot-separated suffix, so "help.ea.com" matches
            // "ea.com" while "xea.com" does not.
            if (host.equals(site) || host.endsWith("." + site)) {
                return true;
            }
        }
        return false;
    }

    /** External sites of the app's own links. */
    private static final String[] TALREMEX_LINKS = {"talremex.net", "facebook.com"};

    static boolean talremexLink(String url) {
        return onSite(url, TALREMEX_LINKS);
    }

    /** Extension pages that may be served: the popup and the settings page. */
    private static final String[] OWN_PAGES = {"popup.html", "options.html"};

    static boolean ownPage(String file) {
        for (String page : OWN_PAGES) {
            if (page.equals(file)) {
                return true;
            }
        }
        return false;
    }

    /** Where a URL may be shown in a window of a role. Page: the hosts in INSIDE; other roles:
     * only under BASE. */
    private static boolean stays(Bridge bridge, String url) {
        if (url == null) {
            return false;
        }
        // about:blank is allowed in every role.
        if ("about:blank".equals(url)) {
            return true;
        }
        // For the page role, any https URL on a host in INSIDE, or a subdomain of one, stays.
        if ("page".equals(bridge.role)) {
            return onSite(url, INSIDE);
        }
        // A plain prefix test: other roles stay only on the app's own URLs under BASE.
        return url.startsWith(BASE);
    }

    /** Hosts the page window may show (a host or a subdomain of it): EA and its sign-in partners. */
    private static final String[] INSIDE = {"ea.com", "steamcommunity.com", "steampowered.com",
        "live.com", "microsoft.com", "microsoftonline.com", "xbox.com", "xboxlive.com",
        "sony.com", "sonyentertainmentnetwork.com", "playstation.com", "playstation.net"};

    /**
     * Whether a link in the page window leads off the Web App: not the Web App itself, not an EA
     * subdomain, not EA's login or logout, and not one of the other sign-in hosts.
     */
    private static boolean offWebApp(Bridge bridge, String url) {
        // Only the page role is checked; anything under WEB_APP, which includes BASE, is on the
        // Web App.
        if (!"page".equals(bridge.role) || url == null || url.startsWith(WEB_APP)) {
            return false;
        }
        Uri u = Uri.parse(url);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        String path = u.getPath() == null ? "" : u.getPath().toLowerCase(Locale.ROOT);
        boolean ea = host.equals("www.ea.com") || host.equals("ea.com");
        // Subdomains of ea.com count as on the app, while the bare and www hosts go on to the path
        // test.
        if (onSite(url, new String[] {"ea.com"}) && !ea) {
            return false;
        }
        if (ea && (path.contains("/login") || path.contains("/logout"))) {
            return false;
        }
        // ea.com is skipped here since it was handled above; the other sign-in hosts are allowed
        // with their subdomains.
        for (String site : INSIDE) {
            if (!"ea.com".equals(site) && onSite(url, new String[] {site})) {
                return false;
            }
        }
        return true;
    }

    /** Opens a foreign link in another app. */
    static void openOutside(Activity activity, String url) {
        // Only these four schemes are handed to other apps; intent:, file: and the like are
        // refused.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://")
                || url.startsWith("mailto:") || url.startsWith("tel:"))) {
            Trace.w("not opened: " + Trace.bare(url));
            return;
        }
        try {
            // Any failure, including no app to handle the URL, is only logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Trace.w("no app for " + Trace.bare(url));
        }
    }

    /** The real Web App page spot (without our /__talremex__/ path part). */
    static boolean isWebApp(String url) {
        // True for the Web App itself, but false for URLs under BASE, which start with WEB_APP.
        return url != null && url.startsWith(WEB_APP) && !url.startsWith(BASE);
    }

    /** EA's own sign-in page. */
    static boolean isEaSignIn(String url) {
        // The host must equal signin.ea.com exactly; subdomains do not match.
        return url != null && url.startsWith("https://")
                && "signin.ea.com".equals(Uri.parse(url).getHost());
    }

    /** Sign-in help script, read once. */
    private static String signInHelp;

    static synchronized String signInHelp(AssetManager manager) throws IOException {
        if (signInHelp == null) {
            // Read on first use and cached for the process.
            signInHelp = text(manager, "app/logowanie.js");
        }
        return signInHelp;
    }

    /** The client of a WebView: serves our files, keeps each window on its own URLs and hands
     * the rest to other apps. */
    static WebViewClient client(Activity activity, AssetManager assets, Bridge bridge, Pages pages) {
        // pages may be null; each callback then skips the shell hooks, and a lost render process
        // closes the activity.
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // A web URL that does not belong in this window is stopped.
                if (url != null && (url.startsWith("https://") || url.startsWith("http://"))
                        && !stays(bridge, url)) {
                    Trace.w("not shown in the " + bridge.role + " window: " + Trace.bare(url));
                    // Only http and https URLs are checked here, so data: or other schemes pass
                    // through.
                    view.stopLoading();
                    // Going back returns to the last allowed page; a page-role window with no
                    // history falls back to the real Web App.
                    if (view.canGoBack()) {
                        view.goBack();
                    } else if ("page".equals(bridge.role)) {
                        view.loadUrl(WEB_APP);
                    } else {
                        // Nothing to go back to, so close the window instead of leaving it blank.
                        activity.finish();
                    }
                    return;
                }
                // The committed URL is recorded and the pending requested one is cleared once a
                // load actually starts.
                bridge.committedUrl = url == null ? "" : url;
                bridge.requestedUrl = "";
                if (pages != null) {
                    pages.started(url);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                // Keeps committedUrl current on history updates that do not pass through
                // onPageStarted.
                bridge.committedUrl = url == null ? "" : url;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Runs for every resource the view requests, on a WebView worker thread; that is
                // why the caches above are guarded by the class lock.
                return serve(assets, request, bridge);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Frame navigations are not checked here; their files are still filtered by serve.
                if (!request.isForMainFrame()) {
                    return false;
                }
                String url = request.getUrl().toString();
                // A tap on a link off the Web App is not followed; the user is told so.
                if (request.hasGesture() && offWebApp(bridge, url)) {
                    Trace.i("tap off the Web App not followed: " + Trace.bare(url));
                    // The toast text is chosen by the device language: Polish for "pl", English
                    // otherwise.
                    boolean polish = "pl".equals(Locale.getDefault().getLanguage());
                    Toast.makeText(activity, polish
                            ? "TalreMex: ten link prowadzi poza Web App, zostajesz w aplikacji"
                            : "TalreMex: this link leads off the Web App, you stay in the app",
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Everything that belongs in the window stays in the window.
                if (stays(bridge, url)) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                // URLs that neither stay nor were refused after a tap go to another app, and the
                // view does not load them.
                openOutside(activity, url);
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The page's process died: the view is gone, so the window cannot stay.
                // Tell the shell or close.
                Trace.w("page process gone, crashed=" + detail.didCrash());
                // Returning true tells the WebView the loss is handled, so the app process is not
                // killed with it.
                if (pages != null) {
                    pages.pageLost();
                    return true;
                }
                activity.finish();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires only on the real Web App, not on the app's own pages under BASE.
                if (pages != null && isWebApp(url)) {
                    pages.eaPageReady();
                }
                // On EA's sign-in page, run the sign-in help script.
                if (pages != null && isEaSignIn(url)) {
                    try {
                        // Evaluated on every finished load of the sign-in page, with the result
                        // ignored.
                        view.evaluateJavascript(signInHelp(assets), null);
                    } catch (IOException e) {
                        Trace.w("no sign-in help", e);
                    }
                }
            }
        };
    }

    /**
     * Hooks for a hosting screen: the start of each page load, readiness of the Web App, and loss
     * of the render process.
     */
    interface Pages {
        void started(String url);

        void eaPageReady();

        void pageLost();
    }
}
