package net.talremex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.talremex.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account: sign-in and registration through the site, its key, attach and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept so that back can pause and resume the same gate window that the link returns to.
     */
    private ActivityController<GateActivity> controller;
    /**
     * The gate's WebView; the helpers read its last evaluated script to see what the page was
     * told.
     */
    private WebView view;
    private Bridge gate;

    @Before public void gate() throws Exception {
        StandIns.start();
        controller = Robolectric.buildActivity(GateActivity.class).setup();
        view = Host.webView(controller.get());
        gate = Host.bridge(view);
    }

    /** The site's link back, delivered as the browser would, and the gate's result of it. */
    private JSONObject back(String link) throws Exception {
        // ACTION_VIEW with the BROWSABLE category, so the lookup below tests the manifest's link
        // filter as a browser's link would reach it.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(LoginReturnActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        LoginReturnActivity returned = Robolectric.buildActivity(LoginReturnActivity.class, open).setup().get();
        // LoginReturnActivity must pass the link on by starting GateActivity.
        assertEquals(GateActivity.class.getName(), shadowOf(returned).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming stands for the gate coming back to the front, and resuming must
        // evaluate exactly this guarded call to the page's back hook.
        controller.pause().resume();
        assertEquals("window.__talremexAccountBack && window.__talremexAccountBack()",
                shadowOf(view).getLastEvaluatedJavascript());
        // The page answers the hook by calling accountResult with its token. The outcome reaches
        // the page as the first argument of __talremexAccountDone, which is parsed here.
        gate.accountResult(gate.token);
        return new JSONObject(Host.call(view, "__talremexAccountDone").getString(0));
    }

    /** Opens the site from the gate and posts its form as the browser would. */
    private JSONObject signIn(String mode, String email) throws Exception {
        // The mode is "register" or "login"; idling the main looper lets the posted work start the
        // browser.
        gate.accountLogin(gate.token, mode);
        Host.idle();
        Uri site = shadowOf(controller.get()).getNextStartedActivity().getData();
        // If the link has no '#', indexOf gives -1 and substring throws, so a link without a
        // fragment fails here too.
        assertEquals(Account.SITE, site.toString().substring(0, site.toString().indexOf('#')));
        // The page copies the fragment's fields (aplikacja, stan, rejestracja) into its form.
        HttpURLConnection form = (HttpURLConnection) new URL(Account.SITE).openConnection();
        // Redirects are not followed, so the 302 and its Location, the app link, stay readable.
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.getOutputStream().write(("email=" + email + "&password=secret&" + site.getFragment())
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(302, form.getResponseCode());
        return back(form.getHeaderField("Location"));
    }

    @Test public void registrationAndSignInComeBackThroughTheSite() throws Exception {
        JSONObject registered = signIn("register", "new@talremex.test");
        // A new address comes back signed in but with no key yet.
        assertEquals("no_key", registered.getString("status"));
        assertEquals("new@talremex.test", registered.getString("email"));

        // Starts another sign-in directly, then returns a hand-made link with stan=other, which
        // the gate must answer with the state error.
        Account.start(controller.get(), false);
        assertEquals("{\"status\":\"error\",\"reason\":\"state\"}", back("talremex://konto?stan=other&kod=abc").toString());
    }

    @Test public void accountKeyAttachAndSignOut() throws Exception {
        signIn("register", "keys@talremex.test");
        assertEquals("{\"email\":\"keys@talremex.test\"}", gate.accountInfo(gate.token));
        // The key is sent with spaces around it; the keys report later gives it without them.
        gate.accountAttach(gate.token, " KEY-7 ");
        assertEquals("{\"status\":\"attached\"}", Host.call(view, "__talremexAttachDone").getString(0));
        gate.accountKeys(gate.token);
        assertEquals("{\"status\":\"ok\",\"key\":\"KEY-7\"}", Host.call(view, "__talremexKeysDone").getString(0));

        gate.accountLogout(gate.token);
        // Waits until the page has been told to show the account again after sign-out.
        Host.js(view, "__talremexAccountShow()");
        assertEquals("{}", gate.accountInfo(gate.token));
        gate.accountKeys(gate.token);
        assertEquals("{\"status\":\"signed_out\"}", Host.call(view, "__talremexKeysDone").getString(0));

        // Signing in again with the same address brings back KEY-7, so the attached key outlives
        // the sign-out.
        JSONObject again = signIn("login", "keys@talremex.test");
        assertEquals("ok", again.getString("status"));
        assertEquals("KEY-7", again.getString("key"));
    }
}
