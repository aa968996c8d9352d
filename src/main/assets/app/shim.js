/*
 * The chrome extension API of one window, over window.TalreMexNative and bound to that window's
 * token. Web fills in %BASE%, %MANIFEST% and %TOKEN%; the page role's bundle runs it inside a
 * function, so everything it leaves behind is set on window.
 */
(function () {
    var N = window.TalreMexNative;
    var TOKEN = '%TOKEN%';
    var BASE = '%BASE%';
    var MANIFEST = %MANIFEST%;
    var LICENSE_API = 'https://api.talremex.net/';

    var waiting = {};
    var seq = 0;
    var storageListeners = [];
    var messageListeners = [];

    /** Calls back later, as the extension API does, and answers a promise too. */
    function later(callback, value) {
        return new Promise(function (resolve) {
            setTimeout(function () {
                if (callback) callback(value);
                resolve(value);
            }, 0);
        });
    }

    /** A reply id for an answer that the app sends back through __talremexReply. */
    function expect(callback) {
        var id = 'cb' + (++seq);
        waiting[id] = callback;
        return id;
    }

    window.__talremexReply = function (id, json) {
        var callback = waiting[id];
        delete waiting[id];
        var answer = JSON.parse(json);
        if (callback) callback(answer && answer.none === true ? undefined : answer);
    };

    /** A message from the other window; the first listener's answer is sent back. */
    window.__talremexDeliver = function (msgJson, replyId) {
        var message = JSON.parse(msgJson);
        var answered = false;
        var keepOpen = false;
        function respond(answer) {
            if (answered) return;
            answered = true;
            N.reply(TOKEN, replyId, JSON.stringify(answer === undefined ? null : answer));
        }
        messageListeners.forEach(function (listener) {
            if (listener(message, {id: 'talremex'}, respond) === true) keepOpen = true;
        });
        if (!keepOpen) respond(undefined);
    };

    window.__talremexStorageChanged = function (area, changesJson) {
        var changes = JSON.parse(changesJson);
        storageListeners.forEach(function (listener) { listener(changes, area); });
    };

    /** The items asked for: all for null, one key, a list of keys, or keys with defaults. */
    function pick(all, keys) {
        if (keys === null || keys === undefined) return all;
        var out = {};
        if (typeof keys === 'string') keys = [keys];
        if (Array.isArray(keys)) {
            keys.forEach(function (key) { if (key in all) out[key] = all[key]; });
        } else {
            Object.keys(keys).forEach(function (key) { out[key] = key in all ? all[key] : keys[key]; });
        }
        return out;
    }

    function area(name) {
        return {
            get: function (keys, callback) {
                if (typeof keys === 'function') { callback = keys; keys = null; }
                return later(callback, pick(JSON.parse(N.storageGet(TOKEN, name)), keys));
            },
            set: function (items, callback) {
                N.storageSet(TOKEN, name, JSON.stringify(items));
                return later(callback);
            },
            remove: function (keys, callback) {
                N.storageRemove(TOKEN, name, JSON.stringify([].concat(keys)));
                return later(callback);
            },
            clear: function (callback) {
                N.storageClear(TOKEN, name);
                return later(callback);
            }
        };
    }

    function send(toRole, message, callback) {
        return new Promise(function (resolve) {
            N.send(TOKEN, toRole, JSON.stringify(message), expect(function (answer) {
                if (callback) callback(answer);
                resolve(answer);
            }));
        });
    }

    window.__talremexMakeChrome = function () {
        return {
            storage: {
                local: area('local'),
                sync: area('sync'),
                onChanged: { addListener: function (listener) { storageListeners.push(listener); } }
            },
            runtime: {
                id: 'talremex',
                sendMessage: function (message, callback) { return send('popup', message, callback); },
                onMessage: { addListener: function (listener) { messageListeners.push(listener); } },
                getURL: function (path) { return BASE + String(path).replace(/^\//, ''); },
                getManifest: function () { return MANIFEST; },
                openOptionsPage: function () { N.openPage(TOKEN, 'options.html'); }
            },
            tabs: {
                query: function (info, callback) {
                    var tab = JSON.parse(N.pageTab(TOKEN));
                    return later(callback, tab ? [tab] : []);
                },
                sendMessage: function (tabId, message, callback) { return send('page', message, callback); },
                create: function (props) { N.openUrl(TOKEN, props.url); }
            }
        };
    };

    // The licence API is reached through the app; every other address as the browser would.
    var plainFetch = window.fetch;
    window.fetch = function (input, init) {
        var url = input instanceof Request ? input.url : String(input);
        if (url.indexOf(LICENSE_API) !== 0) return plainFetch.apply(this, arguments);
        init = init || {};
        return new Promise(function (resolve, reject) {
            N.http(TOKEN, init.method || 'GET', url, JSON.stringify(init.headers || {}),
                init.body === undefined ? null : init.body, expect(function (answer) {
                    if (!answer || answer.error) return reject(new TypeError(answer ? answer.error : 'Failed to fetch'));
                    resolve(new Response(answer.body, {
                        status: answer.status, statusText: answer.statusText || '', headers: answer.headers
                    }));
                }));
        });
    };

    window.__talremexUnlock = function () { N.unlock(TOKEN); };
    window.__talremexReloadEa = function () { N.reloadEa(TOKEN); };
    window.__talremexTraderState = function (on) { N.traderState(TOKEN, !!on); };
    window.__talremexAppFile = function (name) { return BASE + '__app__/' + name; };
    window.__talremexFile = function (path) { return BASE + path; };

    // gate.js is served without the token: the gate page gets its natives bound here.
    if (location.href.indexOf('talremex-gate=1') >= 0) {
        window.__talremexGate = {
            openEa: function (fresh) { N.openEa(TOKEN, !!fresh); },
            accountLogin: function (mode) { N.accountLogin(TOKEN, mode); },
            accountResult: function () { N.accountResult(TOKEN); },
            accountInfo: function () { return JSON.parse(N.accountInfo(TOKEN)); },
            accountAttach: function (key) { N.accountAttach(TOKEN, key); },
            accountKeys: function () { N.accountKeys(TOKEN); },
            accountLogout: function () { N.accountLogout(TOKEN); },
            updateCheck: function () { N.updateCheck(TOKEN); },
            updateInstall: function () { N.updateInstall(TOKEN); }
        };
    }
})();
