/*
 * The gate page (popup.html?talremex-gate=1): the licence key, the TalreMex account, the update,
 * and opening EA. Served as a plain file, it reaches the app only through what the shim hands it:
 * window.chrome, fetch of the licence API, __talremexUnlock and __talremexGate.
 */
(function () {
    var LICENSE_API = 'https://api.talremex.net/';
    var STATE = 'fcmLicenseStateV1';
    /** How long a good check is kept before the next one (Licence.java then allows 3 more days). */
    var CACHE_MS = 24 * 60 * 60 * 1000;
    var GRACE_MS = 3 * 24 * 60 * 60 * 1000;
    var gate = window.__talremexGate;
    var $ = {};

    /** Still good by the rules of Licence.authorized. */
    function good(state, now) {
        if (!state || state.status !== 'active' || !String(state.licenseKey || '').trim()) return false;
        if (state.expiresAt && state.expiresAt <= now) return false;
        return state.cacheUntil > now || (state.checkedAt > 0 && now - state.checkedAt <= GRACE_MS);
    }

    function element(tag, attributes, text) {
        var node = document.createElement(tag);
        Object.keys(attributes || {}).forEach(function (name) { node.setAttribute(name, attributes[name]); });
        if (text) node.textContent = text;
        return node;
    }

    function button(id, text, onClick) {
        var node = element('button', {id: id, type: 'button'}, text);
        node.addEventListener('click', onClick);
        return node;
    }

    function say(where, text) { $[where].textContent = text; }

    function showOpen(open) {
        $.open.hidden = !open;
        $.openFresh.hidden = !open;
        $.check.hidden = open;
    }

    /** Checks a key with the licence API and keeps a good answer where Licence.java reads it. */
    function check(key) {
        key = String(key || '').trim();
        if (!key) return say('licenceMessage', 'Enter your licence key.');
        say('licenceMessage', 'Checking the key…');
        fetch(LICENSE_API + 'license/check', {
            method: 'POST',
            headers: {'Content-Type': 'application/json'},
            body: JSON.stringify({licenseKey: key})
        }).then(function (response) {
            return response.json();
        }).then(function (answer) {
            if (!answer || answer.valid !== true) return say('licenceMessage', 'This key was refused.');
            var now = Date.now();
            var items = {};
            items[STATE] = {
                status: 'active', licenseKey: key, checkedAt: now,
                cacheUntil: now + CACHE_MS, expiresAt: answer.expiresAt || 0
            };
            chrome.storage.local.set(items, function () {
                say('licenceMessage', 'The key is good.');
                showOpen(true);
            });
        }).catch(function () {
            say('licenceMessage', 'The licence server could not be reached.');
        });
    }

    function showAccount(email) {
        $.email.textContent = email ? 'Signed in as ' + email : '';
        [$.signIn, $.register].forEach(function (node) { node.hidden = !!email; });
        [$.attach, $.keys, $.signOut].forEach(function (node) { node.hidden = !email; });
    }

    window.__talremexAccountBack = function () { gate.accountResult(); };

    window.__talremexAccountDone = function (json) {
        var result = JSON.parse(json);
        if (result.status === 'none') return;
        if (result.status === 'error') return say('accountMessage', 'Sign-in failed: ' + result.reason);
        showAccount(result.email);
        if (result.status === 'no_key') return say('accountMessage', 'This account has no key.');
        say('accountMessage', '');
        $.key.value = result.key;
        check(result.key);
    };

    window.__talremexAttachDone = function (json) {
        say('accountMessage', 'Attach: ' + JSON.parse(json).status);
    };

    window.__talremexKeysDone = function (json) {
        var result = JSON.parse(json);
        if (result.status !== 'ok') return say('accountMessage', 'No key: ' + result.status);
        say('accountMessage', '');
        $.key.value = result.key;
    };

    window.__talremexAccountShow = function () {
        showAccount('');
        say('accountMessage', 'Signed out.');
    };

    window.__talremexUpdateFound = function (json) {
        var update = JSON.parse(json);
        if (update.status !== 'new') return;
        say('updateMessage', 'Version ' + update.version + ' is out ('
            + (update.size / 1048576).toFixed(1) + ' MB).');
        $.install.hidden = false;
    };

    window.__talremexUpdateState = function (state, percent) {
        var words = {
            download: 'Downloading… ' + percent + '%',
            install: 'Installing…',
            bad_file: 'The downloaded file is damaged.',
            error: 'The update failed to download.',
            installed: 'The update was installed.',
            cancelled: 'The update was cancelled.',
            failed: 'The update was not installed.'
        };
        say('updateMessage', words[state] || state);
        $.install.hidden = state === 'download' || state === 'install';
    };

    function build() {
        var root = element('div', {id: 'talremex-gate'});
        root.appendChild(element('h1', null, 'TalreMex'));

        var licence = element('section', {id: 'licence'});
        $.key = element('input', {id: 'key', type: 'text', placeholder: 'Licence key', autocomplete: 'off'});
        $.check = button('check', 'Check key', function () { check($.key.value); });
        $.open = button('open', 'Open EA', function () { window.__talremexUnlock(); });
        $.openFresh = button('open-fresh', 'Open EA with another EA account', function () { gate.openEa(true); });
        $.licenceMessage = element('p', {'class': 'message'});
        [$.key, $.check, $.open, $.openFresh, $.licenceMessage].forEach(function (node) { licence.appendChild(node); });

        var account = element('section', {id: 'account'});
        $.email = element('p', {id: 'email'});
        $.signIn = button('sign-in', 'Sign in', function () { gate.accountLogin('login'); });
        $.register = button('register', 'Register', function () { gate.accountLogin('register'); });
        $.attach = button('attach', 'Attach key', function () { gate.accountAttach($.key.value); });
        $.keys = button('my-key', 'My key', function () { gate.accountKeys(); });
        $.signOut = button('sign-out', 'Sign out', function () { gate.accountLogout(); });
        $.accountMessage = element('p', {'class': 'message'});
        [$.email, $.signIn, $.register, $.attach, $.keys, $.signOut, $.accountMessage]
            .forEach(function (node) { account.appendChild(node); });

        var update = element('section', {id: 'update'});
        $.updateMessage = element('p', {'class': 'message'});
        $.install = button('install', 'Install', function () { gate.updateInstall(); });
        $.install.hidden = true;
        update.appendChild($.updateMessage);
        update.appendChild($.install);

        [licence, account, update].forEach(function (node) { root.appendChild(node); });
        document.body.appendChild(root);
    }

    function start() {
        build();
        showOpen(false);
        chrome.storage.local.get(STATE, function (items) {
            var state = items[STATE];
            if (state && state.licenseKey) $.key.value = state.licenseKey;
            showOpen(good(state, Date.now()));
        });
        showAccount(gate.accountInfo().email);
        // a sign-in that finished before this page loaded (onResume found no __talremexAccountBack)
        gate.accountResult();
        gate.updateCheck();
    }

    if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', start);
    else start();
})();
