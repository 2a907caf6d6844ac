/*
 * Converts time-to-live strings made of number-unit pairs such as "1d12h" into milliseconds and
 * checks their format. "0", "-1" and "forever" (in any case) map straight to 0, -1 and
 * Long.MAX_VALUE, and a leading minus negates the summed result. getTime splits the text through
 * parse, which asks find for the digits before each unit letter, and get then multiplies them by
 * the unit size.
 */
package com.raldanor.common.utils;

import java.util.HashMap;
import java.util.Map;

public final class TTL {

    private TTL() {
    }
    
    private static final String WEEK = "w";
    private static final String DAY = "d";
    private static final String HOUR = "h";
    private static final String MINUTE = "m";
    private static final String SECOND = "s";
    
    /**
     * Unit sizes in milliseconds; a week is 7 × 24 × 60 × 60 × 1000 = 604800000.
     */
    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = 60 * ONE_SECOND;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;

    public static final long FOREVER_TIME_TO_LIVE = Long.MAX_VALUE;
    public static final String FOREVER_TIME_TO_LIVE_STRING = "forever";
    
    
    public static boolean isValidFormat(String ttlValue) {
        if (Utils.isVoid(ttlValue)) {
            return false;
        }

        String trimmed = ttlValue.trim();

        // The special values skip the syntax check; otherwise an optional leading minus is dropped
        // and the rest must be one or more number-letter pairs, so "2w3d" passes while "3x" or "d"
        // fail.
        if (!"0".equals(trimmed) && !"-1".equals(trimmed) && !FOREVER_TIME_TO_LIVE_STRING.equalsIgnoreCase(trimmed)) {
            String toValidate = trimmed;
            if (trimmed.startsWith("-")) {
                toValidate = trimmed.substring(1);
            }
            if (!toValidate.matches("^(\\d+[wdhms])+$")) {
                return false;
            }
        }
        return true;
    }

    public static long getTime(String timeToDecode) {
        long time = 0;

        if (!Utils.isVoid(timeToDecode)) {

            if (timeToDecode.equals("0")) {
                return 0;
            }

            if (timeToDecode.equals("-1")) {
                return -1;
            }

            if (timeToDecode.equalsIgnoreCase(FOREVER_TIME_TO_LIVE_STRING)) {
                return FOREVER_TIME_TO_LIVE;
            }

            boolean negative = false;
            String toDecode;
            if (timeToDecode.startsWith("-")) {
                toDecode = timeToDecode.substring(1);
                negative = true;
            } else {
                toDecode = timeToDecode;
            }

            Map<String, String> map = parse(toDecode);

            // Example: "-1h30m" drops the minus, sums 3600000 + 1800000 = 5400000, then becomes
            // -5400000.
            time += get(map.get(WEEK), ONE_WEEK);
            time += get(map.get(DAY), ONE_DAY);
            time += get(map.get(HOUR), ONE_HOUR);
            time += get(map.get(MINUTE), ONE_MINUTE);
            time += get(map.get(SECOND), ONE_SECOND);

            if (negative) {
                time *= -1;
            }
        }

        return time;
    }

    private static Map<String, String> parse(String ttl) {
        Map<String, String> map = new HashMap<>(7);
        map.put(WEEK, find(ttl, WEEK));
        map.put(DAY, find(ttl, DAY));
        map.put(HOUR, find(ttl, HOUR));
        map.put(MINUTE, find(ttl, MINUTE));
        map.put(SECOND, find(ttl, SECOND));

        return map;
    }

    private static String find(String ttl, String type) {

        // Only the first occurrence of the letter counts, and the digits just before it are read
        // backwards: for "1w2d" and "d", the prefix "1w2" yields "2"; a letter with no digits
        // before it yields "".
        int ind = ttl.indexOf(type);
        if (ind != -1) {
            String tmp = ttl.substring(0, ind);
            StringBuilder sb = new StringBuilder();
            for (int i = tmp.length() - 1; i >= 0; i--) {
                char c = tmp.charAt(i);
                if (!Character.isDigit(c)) {
                    return sb.toString();
                } else {
                    sb.insert(0, c);
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Empty text gives 0, as does any text Long.parseLong rejects, such as digits beyond the long
     * range.
     */
    private static long get(String ttl, long multiplier) {
        if (!Utils.isVoid(ttl)) {
            try {
                return Long.parseLong(ttl) * multiplier;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }    
}
