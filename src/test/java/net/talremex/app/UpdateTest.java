package net.talremex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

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
    private File apk;

    @Before public void gate() throws Exception {
        view = Host.webView(Robolectric.buildActivity(GateActivity.class).setup().get());
        gate = Host.bridge(view);
        apk = File.createTempFile("talremex", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[300000]);
        StandIns.serveUpdate(apk, 2, "1.1");
        gate.updateCheck(gate.token);
        JSONObject found = new JSONObject(Host.call(view, "__talremexUpdateFound").getString(0));
        assertEquals("{\"status\":\"new\",\"version\":\"1.1\",\"size\":300000}", found.toString());
    }

    @Test public void installCommitsASessionAndReportsItsResult() throws Exception {
        gate.updateInstall(gate.token);
        Host.js(view, "__talremexUpdateState(\"install\",100)");
        PackageInstaller installer = Host.app().getPackageManager().getPackageInstaller();
        int session = installer.getAllSessions().get(0).getSessionId();
        shadowOf(installer).setSessionFails(session);
        Host.js(view, "__talremexUpdateState(\"failed\",0)");
    }

    @Test public void aFileThatIsNotTheAnnouncedOneIsRefused() throws Exception {
        Files.write(apk.toPath(), new byte[300001]);
        gate.updateInstall(gate.token);
        Host.js(view, "__talremexUpdateState(\"bad_file\",0)");
        assertEquals(0, Host.app().getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
