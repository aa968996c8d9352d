/*
 * Stand-in for the licence API (https://api.talremex.net/): it always refuses. Every request gets
 * 403 with {"valid": false, "status": "refused"}, the shape that gate.js reads, so no key passes
 * the licence check.
 */
package net.talremex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class LicenceApi implements HttpHandler {

    @Override public void handle(HttpExchange exchange) throws IOException {
        StandIns.body(exchange);
        try {
            StandIns.json(exchange, 403, new JSONObject().put("valid", false).put("status", "refused"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
