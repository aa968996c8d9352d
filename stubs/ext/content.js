/*
 * Stand-in for the bundled extension's content script (see README): a small panel on the EA web
 * app with a Trader start/stop kept in chrome.storage.local, which also answers the popup's
 * messages ({type: 'state'} and {type: 'trader', on: true|false}).
 */
(function () {
    var running = false;
    var panel = document.createElement('div');
    var label = document.createElement('span');
    var button = document.createElement('button');
    panel.id = 'talremex-panel';
    button.type = 'button';
    panel.appendChild(label);
    panel.appendChild(button);

    function show() {
        label.textContent = 'Trader: ' + (running ? 'on' : 'off');
        button.textContent = running ? 'Stop' : 'Start';
        panel.className = running ? 'running' : '';
    }

    function setRunning(on) {
        var items = {};
        items[TALREMEX_TRADER_KEY] = !!on;
        chrome.storage.local.set(items);
    }

    button.addEventListener('click', function () { setRunning(!running); });

    chrome.storage.onChanged.addListener(function (changes, area) {
        if (area === 'local' && TALREMEX_TRADER_KEY in changes) {
            running = !!changes[TALREMEX_TRADER_KEY].newValue;
            show();
        }
    });

    chrome.runtime.onMessage.addListener(function (message, sender, respond) {
        if (message && message.type === 'trader') {
            running = !!message.on;
            setRunning(running);
            show();
        }
        respond({ running: running });
    });

    talremexLicense(function (active) {
        if (!active) return;
        chrome.storage.local.get(TALREMEX_TRADER_KEY, function (items) {
            running = !!items[TALREMEX_TRADER_KEY];
            show();
            document.body.appendChild(panel);
        });
    });
})();
