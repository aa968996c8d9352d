package net.talremex.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Licence state as stored locally by the gate page.
 */
final class Licence {

    private Licence() {}

    /** How long a successful check stays valid without a new one: three days. */
    private static final long GRACE_MS = 3L * 24 * 60 * 60 * 1000;

    private static final String KEY = "fcmLicenseStateV1";

    private static JSONObject state(Context c) {
        try {
            SharedPreferences p = c.getApplicationContext()
                    .getSharedPreferences("talremex-storage", Context.MODE_PRIVATE);
            JSONObject local = new JSONObject(p.getString("local", "{}"));
            JSONObject s = local.optJSONObject(KEY);
            return s == null ? new JSONObject() : s;
        } catch (Exception e) { return new JSONObject(); }
    }

    /** There has to be something to verify with. */
    private static boolean activeKey(JSONObject s) {
        return "active".equals(s.optString("status")) && s.optString("licenseKey").trim().length() > 0;
    }

    /** Not past the expiry date; 0 means no expiry. */
    private static boolean timeValid(JSONObject s, long now) {
        long expires = s.optLong("expiresAt", 0);
        return expires == 0 || expires > now;
    }

    /** An active key whose cached check has not run out and which has not expired. */
    static boolean fresh(Context c) {
        if (testOpen()) return true;
        JSONObject s = state(c);
        long now = System.currentTimeMillis();
        return activeKey(s) && s.optLong("cacheUntil", 0) > now && timeValid(s, now);
    }

    /**
     * A fresh key, or an active key that was checked within the grace period.
     */
    static boolean authorized(Context c) {
        if (testOpen()) return true;
        if (fresh(c)) return true;
        JSONObject s = state(c);
        long now = System.currentTimeMillis();
        long checked = s.optLong("checkedAt", 0);
        return activeKey(s) && checked > 0 && now - checked <= GRACE_MS && timeValid(s, now);
    }

    static boolean testOpen() {
        return false;
    }
}
