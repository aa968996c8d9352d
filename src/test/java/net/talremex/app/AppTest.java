/*
 * Checks the app's screens as launched under Robolectric, with Host.licence writing a licence that
 * is an hour fresh into shared preferences whenever a test needs one. Without it, both the
 * launcher gate and the main screen lead to the gate page. With it, the main screen loads the Web
 * App and starts a foreground keep-alive service. Further tests drive the edge tab with synthetic
 * touches and answer each Back press's script callback by hand. The last test toggles the Trader
 * through the bridge to check the wake lock, and uses a fresh sign-in intent to check the reload.
 */
package net.talremex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Launch, the licence's hold on the main screen, the keep-alive service, the edge tab, Back and the Trader. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The launcher intent must resolve to GateActivity, which loads the gate page when no licence
     * is stored.
     */
    @Test public void launcherShowsTheGateOrGoesOnWithAFreshLicence() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("net.talremex.app");
        assertEquals(GateActivity.class.getName(), launch.getComponent().getClassName());
        GateActivity gate = Robolectric.buildActivity(GateActivity.class, launch).setup().get();
        assertEquals(Web.BASE + "popup.html?talremex-gate=1", shadowOf(Host.webView(gate)).getLastLoadedUrl());

        Host.licence();
        gate = Robolectric.buildActivity(GateActivity.class, launch).setup().get();
        // With a fresh licence, a new gate finishes at once and starts the main screen.
        assertTrue(gate.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void mainScreenNeedsTheLicenceAndKeepsTheAppAlive() {
        // Built with no licence stored, the main screen refuses and sends the user back to the
        // gate.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(refused.isFinishing());
        assertEquals(GateActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());

        Host.licence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Web.WEB_APP, shadowOf(Host.webView(main)).getLastLoadedUrl());
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        // One create and one start command are enough for the service to post its foreground
        // notification.
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        Notification note = shadowOf(service).getLastForegroundNotification();
        // The application icon must be nonzero, so the match below cannot pass with both icons
        // missing.
        assertNotEquals(0, Host.app().getApplicationInfo().icon);
        assertEquals(Host.app().getApplicationInfo().icon, note.getSmallIcon().getResId());
    }

    @Test public void edgeTabOpensThePopupOnATapAndNotOnADrag() {
        Host.licence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The tab is the second child of the content root; the first holds the WebView.
        TextView tab = (TextView) root.getChildAt(1);
        assertEquals("TalreMex", tab.getText().toString());

        // Down at y=50, move to y=80, up at y=80: a 30-pixel drag, which must start nothing.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 50, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 80, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 5, 80, 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Down and up at the same point is a tap, which opens the popup with no path extra, so it
        // loads popup.html.
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 5, 50, 0));
        tab.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 5, 50, 0));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("path"));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, opened).setup().get();
        assertEquals(Web.BASE + "popup.html", shadowOf(Host.webView(popup)).getLastLoadedUrl());
    }

    @Test public void backIsOfferedToThePage() {
        Host.licence();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AwakeWebView web = (AwakeWebView) Host.webView(main);

        main.onBackPressed();
        // Each Back press evaluates a script on the page, and the test answers its callback with a
        // JSON-quoted string, as evaluateJavascript delivers one; "window" means the page handled
        // Back itself.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"window\"");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // "running" keeps the screen open and says the Trader goes on in the background.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"running\"");
        assertEquals("The Trader keeps working in the background.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // With the clock five seconds on, an empty answer only warns, and the next press, answered
        // the same way, finishes the screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        main.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertEquals("Press Back once more to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertTrue(main.isFinishing());
    }

    @Test public void traderHoldsTheWakeLockAndAFreshSignInReloads() throws Exception {
        Host.licence();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AwakeWebView web = (AwakeWebView) Host.webView(controller.get());
        Bridge page = Host.bridge(web);
        // The window is reported gone before the Trader starts, and keptAwake must still follow
        // the Trader's state.
        web.onWindowVisibilityChanged(View.GONE);

        // traderState's effects are posted, so the looper is idled before the wake lock is read.
        page.traderState(page.token, true);
        Host.idle();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(web.keptAwake());
        page.traderState(page.token, false);
        Host.idle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(web.keptAwake());

        ActivityInfo info = Host.app().getPackageManager().getActivityInfo(
                new ComponentName(Host.app(), MainActivity.class), 0);
        // singleTask means a new start reaches the running screen through newIntent, which the
        // next lines drive.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        web.loadUrl(Web.WEB_APP + "#/transfers");
        controller.newIntent(new Intent(Host.app(), MainActivity.class).putExtra(MainActivity.FRESH_SIGN_IN, true));
        // A fresh sign-in first clears talremexAutoLoginV1 from the page's storage.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("removeItem('talremexAutoLoginV1')"));
        // Once that script's callback answers, here with null, the Web App is reloaded from its
        // base, dropping #/transfers.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(Web.WEB_APP, shadowOf(web).getLastLoadedUrl());
    }
}
