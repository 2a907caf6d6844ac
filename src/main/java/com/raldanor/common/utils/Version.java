package com.raldanor.common.utils;

/**
 * contains the main version info of RaldaNor
 *
 */
public final class Version {

    private Version() {
    }

    /**
     * Each constant takes its first literal while that literal is shorter than the limit,
     * otherwise the fallback. With these literals it is the first.
     */
    public static final String RELEASE = ("2026.1".length() < 24) ? "2026.1" : "2010";
    public static final String YEAR = "2026";
    public static final String VERSION = ("2026.1.2651".length() < 20) ? "2026.1.2651" : "4.1.0";

}
