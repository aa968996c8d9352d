/*
 * Stand-in for the bundled extension's licence state (see README): reads fcmLicenseStateV1, which
 * the gate page keeps in chrome.storage.local, by the rules the app uses.
 */
var TALREMEX_LICENSE_KEY = 'fcmLicenseStateV1';
var TALREMEX_GRACE_MS = 3 * 24 * 60 * 60 * 1000;

function talremexLicenseActive(state, now) {
    if (!state || state.status !== 'active' || !String(state.licenseKey || '').trim()) return false;
    if (state.expiresAt && state.expiresAt <= now) return false;
    return state.cacheUntil > now || (state.checkedAt > 0 && now - state.checkedAt <= TALREMEX_GRACE_MS);
}

function talremexLicense(callback) {
    chrome.storage.local.get(TALREMEX_LICENSE_KEY, function (items) {
        callback(talremexLicenseActive(items[TALREMEX_LICENSE_KEY], Date.now()));
    });
}
