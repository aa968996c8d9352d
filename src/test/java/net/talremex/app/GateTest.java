package net.talremex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.talremex.stubs.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The gate page as the gate window gets it, and the licence check behind it. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {

    private GateActivity activity;
    private WebView view;
    private Bridge gate;

    @Before public void gate() throws Exception {
        StandIns.start();
        activity = Robolectric.buildActivity(GateActivity.class).setup().get();
        view = Host.webView(activity);
        gate = Host.bridge(view);
    }

    @Test public void gatePageCarriesTheGateScript() throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A main-frame request for the gate's own URL gets the page with the token quoted in it.
        String html = Host.text(client.shouldInterceptRequest(view, Host.request(view.getUrl(), true)));
        assertTrue(html.contains("'" + gate.token + "'"));
        assertTrue(html.contains("<link rel=\"stylesheet\" href=\"__app__/gate-app.css\"><script src=\"__app__/gate.js\">"));
        assertFalse(html.contains("popup-app.js"));
        // As a sub-resource request, gate.js comes back byte for byte from the asset app/gate.js.
        WebResourceResponse script = client.shouldInterceptRequest(view, Host.request(Web.BASE + "__app__/gate.js", false));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals(Web.text(activity.getAssets(), "app/gate.js"), Host.text(script));
    }

    @Test public void licenceCheckIsRefusedAndNothingElseIsAsked() throws Exception {
        gate.http(gate.token, "POST", Bridge.LICENSE_API + "license/check",
                "{\"Content-Type\":\"application/json\"}", "{\"licenseKey\":\"KEY-1\"}", "cb1");
        // The reply's first argument is the callback id; the second is JSON holding the status and
        // body.
        JSONArray reply = Host.call(view, "__talremexReply");
        assertEquals("cb1", reply.getString(0));
        JSONObject answer = new JSONObject(reply.getString(1));
        assertEquals(403, answer.getInt("status"));
        assertFalse(new JSONObject(answer.getString("body")).getBoolean("valid"));

        // The host only begins with the licence API's name and then goes on to another domain, so
        // the call is refused with "not allowed".
        gate.http(gate.token, "GET", "https://api.talremex.net.evil.example/license/check", "{}", null, "cb2");
        assertEquals("[\"cb2\",\"{\\\"error\\\":\\\"not allowed\\\"}\"]", Host.call(view, "__talremexReply").toString());

        gate.unlock(gate.token);
        gate.openEa(gate.token, false);
        Host.idle();
        // Even after idling, neither call started a screen, as the check was refused.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
