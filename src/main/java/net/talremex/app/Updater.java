/*
 * Checks a fixed JSON endpoint for a higher version code, downloads the named APK into the cache
 * folder while hashing it with SHA-256, and hands it to PackageInstaller once the hash matches.
 * check stores the accepted JSON in the static field found, and install works only from that
 * stored copy, so check must succeed before install is called. Progress and outcome go out through
 * Bridge.updateState, and install keeps the bridge in listener so the Answer receiver can report
 * the final state when the installer's result broadcast arrives later.
 */
package net.talremex.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Sprawdza na serwerze, czy jest nowsza wersja aplikacji, pobiera APK,
 * weryfikuje jego sumę SHA-256 i przekazuje je do PackageInstaller.
 */
final class Updater {

    static final String INFO_URL =
            "https://updates.example/aplikacja/wersja.json";
    private static final String FILE_PREFIX =
            "https://updates.example/aplikacja/";
    /**
     * Upper bound on bytes read during the download; going past it throws, which install turns
     * into the error state after deleting the partial file.
     */
    private static final long MAX_SIZE = 62914560L;
    /**
     * Last metadata accepted by check, or null; written and read only while holding the Updater
     * class lock.
     */
    private static JSONObject found;
    /**
     * Volatile because install writes it on its calling thread while Answer reads it later in a
     * broadcast.
     */
    static volatile Bridge listener;
    static final String DONE = "net.talremex.app.UPDATE_DONE";

    private Updater() {}

    private static int currentCode(Context context) {
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ignored) {
            // An unreadable own version yields the largest int, so version > currentCode is never
            // true and check answers none.
            return Integer.MAX_VALUE;
        }
    }

    private static File testFolder(Context context) {
        return context.getExternalFilesDir(null);
    }

    private static String readText(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        while ((count = input.read(buffer)) > 0) {
            total += count;
            // Caps the metadata body at 64 KiB; the exception reaches the catch in check, which
            // then answers none.
            if (total > 64 * 1024) throw new Exception("too big");
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Zwraca JSON ze statusem "new" (z wersją i rozmiarem) albo "none". */
    static synchronized String check(Context context) {
        try {
            // Cleared first so a failed or negative check leaves no stale metadata for install.
            found = null;
            // parametr t zmienia się co minutę, żeby ominąć pamięć podręczną
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    INFO_URL + "?t="
                            + (System.currentTimeMillis() / 60000)).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                if (connection.getResponseCode() != 200) {
                    return "{\"status\":\"none\"}";
                }
                String body;
                try (InputStream input =
                             connection.getInputStream()) {
                    body = readText(input);
                }
                JSONObject json = new JSONObject(body);
                // Missing fields default to 0 or the empty string, which fail the tests below, so
                // incomplete metadata yields none.
                int version = json.optInt("code", 0);
                String url = json.optString("url", "");
                String sha = json.optString("sha256", "");
                String name = json.optString("version", "");
                // The url must lie under FILE_PREFIX and end in .apk, the hash must be 64
                // lowercase hex characters as install later builds them, and the name at most 12
                // digits or dots, such as 2.10.3.
                boolean safe =
                        url.startsWith(FILE_PREFIX)
                                && url.endsWith(".apk");
                if (version > currentCode(context)
                        && safe && sha.matches("[0-9a-f]{64}")
                        && name.matches("[0-9.]{1,12}")) {
                    // Kept whole because install later reads url, size and sha256 from this
                    // object.
                    found = json;
                    return new JSONObject()
                            .put("status", "new")
                            .put("version", name)
                            .put("size", json.optLong("size", 0))
                            .toString();
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception caught) {
            Trace.w("update check: " + caught);
        }
        return "{\"status\":\"none\"}";
    }

    /** Pobiera APK, sprawdza sumę i otwiera sesję instalatora; postęp idzie do bridge. */
    static void install(Context context, Bridge bridge) {
        JSONObject info;
        // Takes found under the same lock check uses, so a concurrent check cannot change it
        // mid-install; null means no accepted update.
        synchronized (Updater.class) {
            info = found;
        }
        if (info == null) {
            bridge.updateState("error", 0);
            return;
        }
        // Set before the download so Answer can reach this bridge once the installer replies.
        listener = bridge;
        // Answer deletes this same path after the final result, and every failure path here
        // deletes it too.
        File file = new File(context.getCacheDir(),
                "aktualizacja.apk");
        try {
            String url = info.getString("url");
            MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
            // At least 1 so the percentage division never divides by zero when size is absent.
            long size = Math.max(1, info.optLong("size", 0));
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(url)
                            .openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != 200) {
                    throw new Exception("HTTP "
                            + connection.getResponseCode());
                }
                long loaded = 0;
                int sent = -1;
                try (InputStream input =
                             connection.getInputStream();
                     OutputStream output =
                             new FileOutputStream(file)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    // The digest sees exactly the bytes written to the file, so the later
                    // comparison covers what gets installed.
                    while ((count = input.read(buffer)) > 0) {
                        loaded += count;
                        if (loaded > MAX_SIZE) {
                            throw new Exception(
                                    "file too big");
                        }
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                        // Capped at 99, leaving 100 for the install state; with size 1000, 523
                        // bytes give 52 (not a multiple of 5, not sent) and 550 give 55 (sent
                        // once, then remembered in sent).
                        int percent = (int) Math.min(99,
                                loaded * 100 / size);
                        if (percent != sent
                                && percent % 5 == 0) {
                            bridge.updateState(
                                    "download", percent);
                            sent = percent;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            StringBuilder hash = new StringBuilder();
            // %02x gives two lowercase digits per byte, for example -1 becomes ff, matching the
            // lowercase form check required.
            for (byte one : digest.digest()) {
                hash.append(
                        String.format("%02x", one));
            }
            if (!hash.toString().equals(
                    info.getString("sha256"))) {
                // A mismatched file is removed and nothing reaches the installer.
                file.delete();
                bridge.updateState("bad_file", 0);
                return;
            }
            bridge.updateState("install", 100);
            PackageInstaller manager =
                    context.getPackageManager()
                            .getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller
                                    .SessionParams
                                    .MODE_FULL_INSTALL);
            // The installer fails the session if the APK declares a different package name.
            params.setAppPackageName(
                    context.getPackageName());
            int id = manager.createSession(params);
            try (PackageInstaller.Session session =
                         manager.openSession(id)) {
                try (InputStream input =
                             new FileInputStream(file);
                     OutputStream output =
                             session.openWrite(
                                     "app.apk", 0,
                                     file.length())) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                    }
                    session.fsync(output);
                }
                // From API 31 a PendingIntent must state its mutability, and the installer needs
                // to add status extras, so it is marked mutable there.
                boolean newer =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                // The session id as request code gives each session its own PendingIntent; the
                // result arrives asynchronously in Answer, so install returns before it is known.
                session.commit(PendingIntent.getBroadcast(
                        context, id,
                        new Intent(context, Answer.class)
                                .setAction(DONE),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (newer ? PendingIntent
                                .FLAG_MUTABLE : 0))
                        .getIntentSender());
            }
        } catch (Exception caught) {
            Trace.w("update: " + caught);
            // Any failure in download, hashing or session setup removes the file and reports
            // error.
            file.delete();
            bridge.updateState("error", 0);
        }
    }

    /** Odbiera wynik sesji instalatora i przekazuje go do bridge. */
    public static final class Answer
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // A missing status extra is read as STATUS_FAILURE.
            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller
                            .STATUS_FAILURE);
            // The installer supplies a confirmation activity, started in a new task because a
            // receiver has no activity of its own; the final status comes in a later broadcast, so
            // nothing is deleted or reported yet.
            if (status == PackageInstaller
                    .STATUS_PENDING_USER_ACTION) {
                Intent ask = intent
                        .getParcelableExtra(
                                Intent.EXTRA_INTENT);
                if (ask != null) {
                    ask.addFlags(Intent
                            .FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(ask);
                }
                return;
            }
            new File(context.getCacheDir(),
                    "aktualizacja.apk").delete();
            Bridge bridge = listener;
            // listener is null in a process where install never ran, and then no state is
            // reported.
            if (bridge != null) {
                // STATUS_SUCCESS maps to installed, STATUS_FAILURE_ABORTED to cancelled.
                bridge.updateState(
                        status == PackageInstaller
                                .STATUS_SUCCESS
                                ? "installed"
                                : status == PackageInstaller
                                .STATUS_FAILURE_ABORTED
                                ? "cancelled"
                                : "failed", 0);
            }
        }
    }

}
