/*
 * Puts logging behind static level methods that take a message, plus bare(), which trims an
 * address before it is logged.
 */
package net.talremex.app;

/**
 * Trace: TalreMex's logging in one place. The methods currently log nothing.
 */
final class Trace {
    private Trace() {}

    /** Error level. */
    static void e(String what) {        }

    /** Info level. */
    static void i(String what) {        }

    /** Warning level. */
    static void w(String what) {        }

    /** Warning with the cause attached. */
    static void w(String what, Throwable cause) {       }

    /**
     * The address without its query and fragment.
     */
    static String bare(String url) {
        // A null address gives "".
        if (url == null) return "";
        int q = url.indexOf('?');
        if (q < 0) q = url.length();
        int h = url.indexOf('#');
        // Cuts at whichever of '?' or '#' comes first: "a/b?q#f" and "a/b#x?y" both give "a/b".
        if (h >= 0 && h < q) q = h;
        return url.substring(0, q);
    }

}
