/*
 * The app mode of the EA web app page. It runs in the page role's bundle after the chrome object
 * is made (__talremexChrome) and before the shim's globals are deleted, so it takes what it needs
 * of them first: the app's two style sheets, the Trader's state for the app, the answer to Back,
 * and one click on the web app's login per tab session.
 */
(function (chrome, appFile, traderState) {
    var TRADER = 'traderRunning';
    var AUTO_LOGIN = 'talremexAutoLoginV1';
    var running = false;

    ['trader-app.css', 'listy-app.css'].forEach(function (name) {
        var link = document.createElement('link');
        link.rel = 'stylesheet';
        link.href = appFile(name);
        (document.head || document.documentElement).appendChild(link);
    });

    function report(on) {
        on = !!on;
        if (on === running) return;
        running = on;
        traderState(on);
    }
    chrome.storage.local.get(TRADER, function (items) { report(items[TRADER]); });
    chrome.storage.onChanged.addListener(function (changes, area) {
        if (area === 'local' && TRADER in changes) report(changes[TRADER].newValue);
    });

    function shown(selector) {
        var element = document.querySelector(selector);
        return element && element.offsetParent !== null ? element : null;
    }

    /** What Back does on the web app: 'busy', 'window', 'running', 'ea' or '' to leave. */
    window.__talremexBack = function () {
        if (shown('.ut-click-shield.showing')) return 'busy';
        if (shown('[role="dialog"], .ui-dialog-type-message, .ea-dialog')) return 'window';
        if (running) return 'running';
        var back = shown('.ut-navigation-button-control');
        if (back) {
            back.click();
            return 'ea';
        }
        return '';
    };

    function loginButton() {
        var buttons = document.querySelectorAll('#Login button, button.call-to-action');
        for (var i = 0; i < buttons.length; i++) {
            if (/log\s*in|zaloguj/i.test(buttons[i].textContent) && buttons[i].offsetParent !== null) return buttons[i];
        }
        return null;
    }

    try {
        if (!sessionStorage.getItem(AUTO_LOGIN)) {
            var tries = 0;
            var timer = setInterval(function () {
                var button = loginButton();
                if (button) {
                    sessionStorage.setItem(AUTO_LOGIN, '1');
                    button.click();
                }
                if (button || ++tries > 60) clearInterval(timer);
            }, 1000);
        }
    } catch (e) { /* no session storage: no auto-login */ }
})(__talremexChrome, window.__talremexAppFile, window.__talremexTraderState);
