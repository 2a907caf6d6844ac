package com.ef.themes.scriptlets.utils;

import java.awt.Color;

/**
 * Tells light colours (that need dark text on them) from dark ones.
 */
public final class ColorBrightnessChecker {

    private ColorBrightnessChecker() {
    }

    /**
     * @param color a colour such as {@code #1a2b3c}
     * @return true if its perceived (YIQ) brightness is in the upper half
     */
    public static boolean isColorLight(final String color) {
        final Color c = Color.decode(color);
        // The weights sum to 1000, giving 0..255. For example, #808080 yields 128 and counts as
        // light.
        return (c.getRed() * 299 + c.getGreen() * 587 + c.getBlue() * 114) / 1000 >= 128;
    }
}
