package com.raldanor.common.io;

/**
 * <p>
 * The Knuth-Morris-Pratt (KMP) algorithm is a pattern matching algorithm that
 * finds occurrences of a short pattern string inside a long corpus string. It
 * does this in linear time by precomputing a table of backup indices that
 * quickly match fail failing parts of the input.
 * </p>
 *
 * <p>
 * Figuring out when a byte sequence is appearing on a InputStream is a common
 * problem, in order to avoid to load every InputStream entirely in memory, we
 * need to do this efficiently. This implementation of the KMP algorithm target
 * byte array, instead of String, in order to use it on InputStreams where Java
 * Readers should NOT be used in order to split correctly the InputStram.
 * </p>
 *
 */
public class ByteArrayKMP {

    /**
     * A precomputed table of failure points.
     */
    private final int next[];

    /**
     * The searching pattern. Note that we're indexing into a byte array to
     * improve speed.
     */
    private final byte[] patternBytes;

    /**
     * This constructor build the KMP using the specified pattern.
     *
     * @param pattern
     *            byte[] represent the pattern that we want to search inside the
     *            java.io.InputStream
     */
    public ByteArrayKMP(final byte ... pattern) {

        // The caller's array is kept, not copied, so changing it later changes what is searched
        // for.
        patternBytes = pattern;
        next = new int[patternBytes.length];

        // precompute the link list/array
        int i = 0;
        int j = -1;
        // An empty pattern fails here with an ArrayIndexOutOfBoundsException.
        next[0] = -1;
        int len = next.length - 1;

        while (i < len) {
            while (j >= 0 && patternBytes[i] != patternBytes[j]) {
                j = next[j];
            }
            // next[k] is the length of the longest proper prefix of pattern[0..k-1] that is also
            // its suffix, with -1 at k = 0. For "abab", next is [-1, 0, 0, 1].
            next[++i] = ++j;
        }

    }

    /**
     * Search the byte[] argument starting searching from the specified position
     * and from the beginning
     *
     * @param dataToSearch
     *            examine the data specified in order to see if the byte[]
     *            pattern exists or not in this byte[].
     *
     * @param start
     *            start position where this search operation will start.
     *
     * @param length
     * 			  length of the data to search
     *
     * @return position where the pattern started, a value bigger equal 0 is
     *         returned in case the pattern has been found, otherwise a value
     *         lower than 0 is returned.
     */
    public int search(final byte[] dataToSearch, int start, int length) {

        int end = start + length;
        if (end > dataToSearch.length)
            throw new IllegalArgumentException("Invalid range");
        int i = start;
        int j = 0;
        int patternLength = next.length;

        while (i < end && j < patternLength) {

            // j = -1 means no prefix survives, so the j++ below restarts the pattern at the next
            // byte.
            while (j >= 0 && dataToSearch[i] != patternBytes[j]) {
                // undo the comparison
                j = next[j];
            }

            i++;
            j++;
        }

        // found it?
        if (j == patternLength) {
            // found it, return the last match minus the zero index offset.
            return i - next.length;
        }

        return -1;
    }

    public int search(final byte[] dataToSearch, int start) {
        return search(dataToSearch, start, dataToSearch.length - start);
    }

    public int search(final byte[] dataToSearch) {
        return search(dataToSearch, 0);
    }


}
