package net.talremex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talremex.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the launcher under Robolectric, the app's host, with the stand-ins. The
 * launcher's WebView client serves the page that the WebView loaded and each file it links, as the
 * WebView would, and the screen is printed. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test public void start() throws Exception {
        StandIns.start();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        WebView web = Host.webView(activity);
        System.out.println("screen: " + activity.getClass().getSimpleName());
        System.out.println("url: " + web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        List<String> files = new ArrayList<>();
        files.add(web.getUrl());
        for (int i = 0; i < files.size(); i++) {
            WebResourceResponse response = client.shouldInterceptRequest(web, Host.request(files.get(i), i == 0));
            String body = Host.text(response);
            System.out.printf("  %s %d %s %d bytes%n", files.get(i).substring(Web.BASE.length()),
                    response.getStatusCode() == 0 ? 200 : response.getStatusCode(), response.getMimeType(),
                    body.getBytes(StandardCharsets.UTF_8).length);
            if (i > 0) continue;
            Matcher link = Pattern.compile("(?:src|href)=\"([^\"#]+)\"").matcher(body);
            while (link.find()) files.add(Web.BASE + link.group(1));
        }
    }
}
