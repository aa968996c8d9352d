/*
 * Runs a PKCE sign-in through the external browser, then calls the account API with the bearer
 * token it yields. start saves a verifier and a state and opens the page, received checks the
 * callback and stores the code, and takeResult hands that code to exchange, which saves the token
 * and email. activeKey, attach, info and logout then read or clear that token. All of them share
 * one private preferences file with plain string keys such as verifier, state, startedAt, code,
 * result, token and email. The calls must come in this order: received refuses when no state is
 * saved, and takeResult has nothing to exchange until a code is stored.
 */
package net.talremex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's account, signed in over the website through a PKCE handoff: the
 * sign-in page opens in the phone's own browser, and the returned code is
 * finished here with the random verifier that never leaves the phone.
 *
 * <p>One {@code SharedPreferences} bag holds the pending state, the bearer
 * token and the last result; clearing the app's data signs the user out.
 */
final class Account {

    /** The sign-in page, opened in the phone's own browser. */
    static final String SITE = "https://app-site.example/konto/";

    /** How long a returned code is accepted after the flow started. */
    private static final long WAIT_MS = 15 * 60 * 1000L;

    /**
     * Name of the preferences file every method shares; renaming it loses saved tokens and pending
     * flows.
     */
    private static final String PREFS = "talremex-account";
    /**
     * One shared generator for verifiers and states.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Account() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        // URL-safe, unwrapped and unpadded, so the value goes into the URL without escaping; 32
        // bytes give 43 characters and 18 bytes give 24.
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The S256 challenge of a verifier: base64url SHA-256 with no padding.
     */
    static String challengeOf(String verifier) throws Exception {
        // The verifier's base64url characters are all ASCII, and the 32-byte digest encodes to 43
        // characters.
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Opens the sign-in page outside the app with the challenge and a fresh
     * random state, and notes the verifier, the state and when the flow
     * started. With {@code registering} the page opens its registration form.
     * A new flow discards any earlier pending code.
     */
    static void start(Activity activity, boolean registering) {
        try {
            // 32 random bytes make a 43-character verifier, the shortest length PKCE allows.
            String verifier = random(32);
            String state = random(18);
            // Saved before the browser opens, because received compares against this state and
            // takeResult needs this verifier; removing code stops an older code from being
            // exchanged with the new verifier.
            prefs(activity).edit()
                .putString("verifier", verifier)
                .putString("state", state)
                .putLong("startedAt", System.currentTimeMillis())
                .remove("code")
                .apply();
            // The parameters go in the fragment, which the browser keeps out of the HTTP request;
            // only the challenge leaves the phone, never the verifier.
            String url = SITE + "#aplikacja=" + challengeOf(verifier)
                + "&stan=" + state + (registering ? "&rejestracja=1" : "");
            Web.openOutside(activity, url);
        } catch (Exception exception) {
            // Failures are only logged, so the caller gets no sign that nothing opened.
            Trace.w("account start " + exception);
        }
    }

    /**
     * Takes the site's {@code talremex://konto?...} callback: matches the
     * returned state against the one issued, requires a code inside the
     * waiting window and stores it; the exchange happens in
     * {@link #takeResult}. A refused callback is recorded as an error result.
     *
     * @return {@code true} when a code was accepted.
     */
    static boolean received(Context context, Uri uri) {
        // Any other URI returns false without recording a result, so the caller can pass every
        // incoming link here.
        if (uri == null || !"talremex".equals(uri.getScheme())
            || !"konto".equals(uri.getHost())) return false;
        SharedPreferences store = prefs(context);
        String expected = store.getString("state", "");
        String returned = uri.getQueryParameter("stan");
        String code = uri.getQueryParameter("kod");
        // With no saved start time, the default 0 makes the elapsed time huge and the callback is
        // refused; otherwise a callback 900000 ms (15 minutes) or more after start is too late.
        boolean inWindow = System.currentTimeMillis() - store.getLong("startedAt", 0) < WAIT_MS;
        // An empty expected state also refuses a second callback for the same flow, because
        // acceptance removes the state; codes longer than 200 characters are refused too.
        if (expected.isEmpty() || !expected.equals(returned) || code == null
            || code.isEmpty() || code.length() > 200 || !inWindow) {
            Trace.w("account return refused");
            // Storing an error result makes waiting report true, so the next takeResult shows the
            // refusal.
            store.edit()
                .putString("result", "{\"status\":\"error\",\"reason\":\"state\"}")
                .apply();
            return false;
        }
        // Removing the state makes the callback single-use; the verifier stays until the exchange.
        store.edit().putString("code", code).remove("state").apply();
        return true;
    }

    /** Whether a code is waiting to be finished or a result is ready to show. */
    static boolean waiting(Context context) {
        SharedPreferences store = prefs(context);
        // Either key counts, so the UI also calls takeResult after a refused callback.
        return store.contains("code") || store.contains("result");
    }

    /**
     * Exchanges a received code with the server and returns the stored result,
     * {@code {"status":"ok"|"no_key"|"error",...}}, or {@code {"status":"none"}}
     * when there is nothing. The code and verifier are forgotten before the
     * request, and the result is removed once taken.
     */
    static String takeResult(Context context) {
        SharedPreferences store = prefs(context);
        // When a code is present this blocks on the network, so it must run off the main thread.
        String code = store.getString("code", null);
        if (code != null) {
            String verifier = store.getString("verifier", "");
            // Both are removed before the request, so a failed exchange cannot be repeated with
            // them and a new start is needed.
            store.edit().remove("code").remove("verifier").apply();
            // Whatever exchange returns, success or error, becomes the stored result.
            store.edit().putString("result", exchange(context, code, verifier)).apply();
        }
        String result = store.getString("result", null);
        // Taking the result removes it, so a second call returns status none.
        store.edit().remove("result").apply();
        return result != null ? result : "{\"status\":\"none\"}";
    }

    /** An authorised GET on the account API; throws on network failure. */
    private static JSONObject get(String path, String token) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://api.app-site.example/api/account/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // At HTTP 400 or above the error body is read instead, so JSON replies such as
            // not_logged_in still reach the caller; an empty or non-JSON body throws.
            InputStream input = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream.
                for (int read; (read = input.read(buffer)) > 0; ) body.write(buffer, 0, read);
                input.close();
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The licence key of the first active key of the signed-in account:
     * {@code {"status":"ok","key":..}}, {@code {"status":"no_key"}} when there
     * is none, {@code {"status":"signed_out"}} without a token or when the
     * server answers {@code not_logged_in} (the token is then cleared), and
     * {@code {"status":"network"}} when the request fails.
     */
    static String activeKey(Context context) {
        SharedPreferences store = prefs(context);
        String token = store.getString("token", null);
        if (token == null) return "{\"status\":\"signed_out\"}";
        try {
            JSONObject server = get("app/keys", token);
            // Clearing token and email here makes signedIn and info report signed out from now on.
            if ("not_logged_in".equals(server.optString("status"))) {
                store.edit().remove("token").remove("email").apply();
                return "{\"status\":\"signed_out\"}";
            }
            JSONArray activeKeys = server.optJSONArray("activeKeys");
            // Any reply without ok true, not only an empty list, is reported as no_key.
            if (!server.optBoolean("ok") || activeKeys == null || activeKeys.length() == 0) {
                return "{\"status\":\"no_key\"}";
            }
            // Only the first entry of activeKeys is used; a missing licenseKey throws and is
            // reported as network.
            return new JSONObject()
                .put("status", "ok")
                .put("key", activeKeys.getJSONObject(0).getString("licenseKey"))
                .toString();
        } catch (Exception exception) {
            // JSON parse errors land here as well as connection failures.
            return "{\"status\":\"network\"}";
        }
    }

    /** Whether a signed-in account is present on the phone. */
    static boolean signedIn(Context context) {
        return prefs(context).contains("token");
    }

    /** JSON out and in on the account API. {@code token} may be {@code null}. */
    private static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://api.app-site.example/api/account/" + path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json");
            // exchange passes null, since no token exists before sign-in.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            // Required before getOutputStream is called.
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            output.close();
            InputStream input = connection.getResponseCode() >= 400
                ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (input != null) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) > 0; ) response.write(buffer, 0, read);
                input.close();
            }
            return new JSONObject(response.toString("UTF-8"));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Finishes a handoff and stores the returned token, yielding the result JSON. */
    private static String exchange(Context context, String code, String verifier) {
        try {
            JSONObject server = post("app/exchange",
                new JSONObject().put("code", code).put("verifier", verifier), null);
            // A refusal keeps the server's status as the reason, or server_error when it gave
            // none.
            if (!server.optBoolean("ok")) {
                return new JSONObject()
                    .put("status", "error")
                    .put("reason", server.optString("status", "server_error"))
                    .toString();
            }
            JSONObject account = server.getJSONObject("account");
            String email = account.optString("email", "");
            // The token is saved before the keys are read, so if reading a key then throws, the
            // account is signed in while the result says network.
            prefs(context).edit()
                .putString("token", server.getString("token"))
                .putString("email", email)
                .apply();
            Trace.i("account: app signed in");
            JSONArray keys = server.optJSONArray("activeKeys");
            JSONObject result = new JSONObject().put("email", email);
            if (keys == null || keys.length() == 0) {
                return result.put("status", "no_key").toString();
            }
            return result.put("status", "ok")
                .put("key", keys.getJSONObject(0).getString("licenseKey"))
                .toString();
        } catch (Exception exception) {
            Trace.w("account exchange " + exception.getClass().getSimpleName());
            return "{\"status\":\"error\",\"reason\":\"network\"}";
        }
    }

    /** {@code {"email":..}} while signed in, {@code {}} otherwise. Local only. */
    static String info(Context context) {
        SharedPreferences store = prefs(context);
        try {
            // A purely local check; the email defaults to empty if it was never stored, and put's
            // checked JSONException is why the catch returns {}.
            if (!store.contains("token")) return "{}";
            return new JSONObject().put("email", store.getString("email", "")).toString();
        } catch (Exception exception) {
            return "{}";
        }
    }

    /**
     * Binds a licence key to the signed-in account and returns the server's
     * status ({@code "attached"} when it reports only success).
     */
    static String attach(Context context, String key) {
        SharedPreferences store = prefs(context);
        String token = store.getString("token", null);
        if (token == null) return "{\"status\":\"signed_out\"}";
        try {
            JSONObject server = post("keys/attach", new JSONObject().put("licenseKey", key), token);
            // A server status always wins; without one, ok true gives attached and a reply such as
            // {"ok":false} gives server_error.
            String status = server.optString("status", server.optBoolean("ok") ? "attached" : "server_error");
            // Same rule as activeKey: an expired session clears token and email on the phone.
            if ("not_logged_in".equals(status)) {
                store.edit().remove("token").remove("email").apply();
                status = "signed_out";
            }
            return new JSONObject().put("status", status).toString();
        } catch (Exception exception) {
            Trace.w("account attach " + exception.getClass().getSimpleName());
            return "{\"status\":\"network\"}";
        }
    }

    /**
     * Forgets the token here first, then asks the server to drop it; a failed
     * request is only logged.
     */
    static void logout(Context context) {
        SharedPreferences store = prefs(context);
        String token = store.getString("token", null);
        // Cleared first, so the phone is signed out even when the request below fails or never
        // happens.
        store.edit().remove("token").remove("email").apply();
        // With no stored token there is nothing to revoke on the server.
        if (token == null) return;
        try {
            post("logout", new JSONObject(), token);
        } catch (Exception exception) {
            Trace.w("account logout " + exception.getClass().getSimpleName());
        }
    }
}
