/*
 * Sign-in help on EA's sign-in page (signin.ea.com), run by the app after each load of it: the
 * page is fitted to the phone's width, and a field that gets focus is scrolled above the keyboard.
 */
(function () {
    if (window.__talremexSignInHelp) return;
    window.__talremexSignInHelp = true;
    if (!document.querySelector('meta[name="viewport"]')) {
        var meta = document.createElement('meta');
        meta.name = 'viewport';
        meta.content = 'width=device-width, initial-scale=1';
        document.head.appendChild(meta);
    }
    document.addEventListener('focusin', function (event) {
        if (event.target.tagName === 'INPUT') {
            setTimeout(function () { event.target.scrollIntoView({block: 'center'}); }, 300);
        }
    });
})();
