/*
 * Static lookup helpers for XSLT filters: month abbreviations map to two-digit month numbers, and
 * the size suffixes k, m, g and t map to decimal multipliers. convertUnitToBytes turns strings
 * such as "1.5k" into whole byte counts. Keys are matched after lowercasing, and the maps are
 * built once when the class loads and are only read afterwards.
 */
package com.raldanor.xslt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GridFilterLibrary {

    private static final Map<String, String> MONTHS_TO_NUMBERS = newMonthsToNumbers();

    private static final Map<String, Long> UNITS_TO_NUMBERS = newUnitsToNumbers();

    /**
     * The same keys as UNITS_TO_NUMBERS; convertUnitToBytes checks this set first, so unitAsLong
     * is only called with a key that exists.
     */
    private static final Set<String> UNITS = new HashSet<>(Arrays.asList("k", "m", "g", "t"));

    /** Not instantiated by the client. */
    private GridFilterLibrary() {
    }

    private static Map<String, String> newMonthsToNumbers() {

        final Map<String, String> map = new HashMap<String, String>();
        map.put("jan", "01");
        map.put("feb", "02");
        map.put("mar", "03");
        map.put("apr", "04");
        map.put("may", "05");
        map.put("jun", "06");
        map.put("jul", "07");
        map.put("aug", "08");
        map.put("sep", "09");
        map.put("oct", "10");
        map.put("nov", "11");
        map.put("dec", "12");

        return map;
    }

    private static Map<String, Long> newUnitsToNumbers() {

        final Map<String, Long> map = new HashMap<>();
        map.put("k", 1000L);
        map.put("m", 1000000L);
        map.put("g", 1000000000L);
        map.put("t", 1000000000000L);

        return map;
    }

    public static String monthAsNumber(String month) {

        // Returns null for an unknown name; a null argument throws NullPointerException.
        return MONTHS_TO_NUMBERS.get(month.toLowerCase());
    }

    private static long unitAsLong(String unit) {

        // Unboxing a missing key throws NullPointerException, so callers must pass one of k, m, g
        // or t.
        return UNITS_TO_NUMBERS.get(unit.toLowerCase());
    }

    public static String unitAsNumber(String unit) {

        Long value = UNITS_TO_NUMBERS.get(unit.toLowerCase());

        // An unknown suffix yields null rather than an exception.
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    public static String convertUnitToBytes(String unit) {

        // Null or blank input is returned unchanged.
        if (unit == null || unit.trim().isEmpty()) {
            return unit;
        }

        // Only the last character is examined, so "10kb" ends in b and comes back unchanged.
        final String unitToLower = unit.substring(unit.length() - 1).toLowerCase();

        if (!UNITS.contains(unitToLower)) {
            return unit;
        }

        long multiplier = unitAsLong(unitToLower);
        // For example, "1.5k" parses 1.5 and multiplies by 1000 to give "1500"; a lone "k" or a
        // non-numeric prefix throws NumberFormatException.
        double value = Double.parseDouble(unit.substring(0, unit.length() - 1));

        return String.valueOf(Math.round(multiplier * value));
    }
}
