package net.talremex.app;

/**
 * Build-time switches for test builds.
 */
final class BuildFlags {

    static final boolean TEST_BUILD = false;

    static final boolean TEST_NO_PREMIUM = false;

    /** Timestamp in milliseconds, or 0 for none. */
    static final long TEST_UNTIL = 0L;

    private BuildFlags() {}
}
