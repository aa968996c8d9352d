/*
 * Stand-in for the bundled extension's settings (see README): the defaults, and the one option
 * that options.html keeps in chrome.storage.sync. Runs with the other content scripts in one scope.
 */
var TALREMEX_DEFAULTS = { sound: true };
var TALREMEX_TRADER_KEY = 'traderRunning';

function talremexSettings(callback) {
    chrome.storage.sync.get(TALREMEX_DEFAULTS, callback);
}
