/*
 * Stand-in for the TalreMex account service (a sign-in service, so a plain one, kept in memory):
 * the sign-in page https://app-site.example/konto/ and the account API
 * https://api.app-site.example/api/account/. The page's form (email, password, and the challenge
 * and state that the page takes from its fragment) signs in, or registers with rejestracja=1, and
 * answers with a redirect to talremex://konto?stan=..&kod=..; the exchange checks the PKCE
 * verifier against that code's challenge and gives a bearer token.
 */
package net.talremex.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountService {

    private static final String PAGE = "<!doctype html><meta charset=\"utf-8\">"
            + "<title>TalreMex account (stand-in)</title>"
            + "<form method=\"post\"><input name=\"email\" type=\"email\" placeholder=\"Email\">"
            + "<input name=\"password\" type=\"password\" placeholder=\"Password\">"
            + "<input name=\"aplikacja\" type=\"hidden\"><input name=\"stan\" type=\"hidden\">"
            + "<input name=\"rejestracja\" type=\"hidden\"><button>Continue</button></form>"
            + "<script>new URLSearchParams(location.hash.slice(1)).forEach(function (value, name) {"
            + "var field = document.querySelector('[name=' + name + ']'); if (field) field.value = value; });"
            + "</script>";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<String>> keys = new HashMap<>();
    /** code -> {challenge, email} */
    private final Map<String, String[]> codes = new HashMap<>();
    /** token -> email */
    private final Map<String, String> tokens = new HashMap<>();

    private String random() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The sign-in page: GET shows the form, POST signs in or registers. */
    synchronized void page(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandIns.send(exchange, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : StandIns.body(exchange).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) form.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        String email = form.getOrDefault("email", "").trim().toLowerCase();
        String password = form.getOrDefault("password", "");
        String challenge = form.getOrDefault("aplikacja", "");
        String state = form.getOrDefault("stan", "");
        String refused = null;
        if (email.isEmpty() || password.isEmpty() || challenge.isEmpty() || state.isEmpty()) {
            refused = "Fill in every field.";
        } else if ("1".equals(form.get("rejestracja"))) {
            if (passwords.containsKey(email)) refused = "This email is taken.";
            else {
                passwords.put(email, password);
                keys.put(email, new ArrayList<>());
            }
        } else if (!password.equals(passwords.get(email))) {
            refused = "Wrong email or password.";
        }
        if (refused != null) {
            StandIns.send(exchange, 403, "text/plain; charset=utf-8", refused.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = random();
        codes.put(code, new String[] {challenge, email});
        exchange.getResponseHeaders().set("Location", "talremex://konto?stan="
                + URLEncoder.encode(state, StandardCharsets.UTF_8) + "&kod=" + code);
        StandIns.send(exchange, 302, "text/plain", new byte[0]);
    }

    /** The account API. */
    synchronized void api(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst(".*/api/account/", "");
            String body = StandIns.body(exchange);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String email = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if ("app/exchange".equals(path)) {
                String[] issued = codes.remove(in.optString("code"));
                if (issued == null) {
                    StandIns.json(exchange, 400, new JSONObject().put("ok", false).put("status", "bad_code"));
                    return;
                }
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(in.optString("verifier").getBytes(StandardCharsets.US_ASCII));
                if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(issued[0])) {
                    StandIns.json(exchange, 400, new JSONObject().put("ok", false).put("status", "bad_verifier"));
                    return;
                }
                String token = random();
                tokens.put(token, issued[1]);
                StandIns.json(exchange, 200, new JSONObject().put("ok", true).put("token", token)
                        .put("account", new JSONObject().put("email", issued[1]))
                        .put("activeKeys", activeKeys(issued[1])));
            } else if (email == null) {
                StandIns.json(exchange, 401, new JSONObject().put("ok", false).put("status", "not_logged_in"));
            } else if ("app/keys".equals(path)) {
                StandIns.json(exchange, 200, new JSONObject().put("ok", true).put("activeKeys", activeKeys(email)));
            } else if ("keys/attach".equals(path)) {
                String key = in.optString("licenseKey").trim();
                if (key.isEmpty()) {
                    StandIns.json(exchange, 400, new JSONObject().put("ok", false).put("status", "bad_key"));
                    return;
                }
                if (!keys.get(email).contains(key)) keys.get(email).add(key);
                StandIns.json(exchange, 200, new JSONObject().put("ok", true));
            } else if ("logout".equals(path)) {
                tokens.remove(auth.replaceFirst("^Bearer ", ""));
                StandIns.json(exchange, 200, new JSONObject().put("ok", true));
            } else {
                StandIns.json(exchange, 404, new JSONObject().put("ok", false).put("status", "not_found"));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private JSONArray activeKeys(String email) throws Exception {
        JSONArray list = new JSONArray();
        for (String key : keys.get(email)) list.put(new JSONObject().put("licenseKey", key));
        return list;
    }
}
