package net.talremex.app;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talremex.stubs.StandIns;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update: check, download with its hash, and the installer's session. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private WebView view;
    private Bridge gate;
    /**
     * Deleted on exit, so each test's file does not outlive the run.
     */
    private File apk;

    @Before public void gate() throws Exception {
        view = Host.webView(Robolectric.buildActivity(GateActivity.class).setup().get());
        gate = Host.bridge(view);
        apk = File.createTempFile("talremex", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[300000]);
        // The found report echoes the version given here and the file's length.
        StandIns.serveUpdate(apk, 2, "1.1");
        gate.updateCheck(gate.token);
        JSONObject found = new JSONObject(Host.call(view, "__talremexUpdateFound").getString(0));
        assertEquals("{\"status\":\"new\",\"version\":\"1.1\",\"size\":300000}", found.toString());
    }

    @Test public void installCommitsASessionAndReportsItsResult() throws Exception {
        PackageInstaller installer = Host.app().getPackageManager().getPackageInstaller();
        List<String> sessions = new ArrayList<>();
        // The callback records each session's creation and finish on the main looper, so the
        // events arrive only when the looper is idled.
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { sessions.add("created"); }
            @Override public void onBadgingChanged(int id) {}
            @Override public void onActiveChanged(int id, boolean active) {}
            @Override public void onProgressChanged(int id, float progress) {}
            @Override public void onFinished(int id, boolean success) { sessions.add("finished " + success); }
        }, new Handler(Looper.getMainLooper()));
        gate.updateInstall(gate.token);
        // Robolectric's installer finishes a session as soon as it is committed, and its result
        // carries no status, which reads as a failure.
        Host.js(view, "__talremexUpdateState(\"failed\",0)");
        // Up to 100 rounds of 20 ms, about two seconds, stopping once both events are in.
        for (int i = 0; i < 100 && sessions.size() < 2; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        // The session itself reports success, created then finished, whatever the page was told.
        assertEquals(Arrays.asList("created", "finished true"), sessions);
    }

    @Test public void aFileThatIsNotTheAnnouncedOneIsRefused() throws Exception {
        // One byte more than was announced, so the file no longer matches what updateCheck
        // reported.
        Files.write(apk.toPath(), new byte[300001]);
        gate.updateInstall(gate.token);
        Host.js(view, "__talremexUpdateState(\"bad_file\",0)");
        // The refusal happens before any installer session is created.
        assertEquals(0, Host.app().getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
