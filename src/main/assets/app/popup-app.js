/*
 * The popup window in the app: a "Reload EA" button, which reloads the EA web app and closes the
 * popup (__talremexReloadEa, from the shim).
 */
(function () {
    var button = document.createElement('button');
    button.id = 'talremex-reload-ea';
    button.type = 'button';
    button.textContent = 'Reload EA';
    button.addEventListener('click', function () { window.__talremexReloadEa(); });
    document.body.appendChild(button);
})();
