package com.raldanor.common.io;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Remove all data before and including the string specified as argument
 * </p>
 *
 * <p>
 * The way the RaldaNor (in general we can define current user context, vs
 * real user context) works is that current user could forge any message
 * (between the mark's) to tell RaldaNor to create a session for another user.
 * The best way to prevent that is to eat the data before the unique ID
 * specified by the user.
 * </p>
 *
 * <p>
 * Example: for pbstracejob we have the following protocol:
 * <ul>
 * <li>unique ID START mark
 * <li>Data
 * <li>unique ID END mark
 * </ul>
 * Where the data is unknown, and the unique ID is a timestamp determinate by
 * RaldaNor not available to be guessed. Example:
 *
 * <pre>
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * fwdtrcl -jobid 479
 * WARNING: No files for job 479
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * </pre>
 *
 * So in case the user is running a job with a certain rank you could assume
 * that's data will be displayed using this format:
 *
 * <pre>
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * 164|x
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * a
 * b
 * c
 * d
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * y|999
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * </pre>
 *
 * Which correspond to the generation of new perl thread: we will use this HTML
 * tag in order to replace the HTML content already displayed
 *
 * <pre>
 * <script>
 * var tag = '&lt;html>&lt;head>&lt;script language="JavaScript">
 * var appendDataJS = "top.EF_AJAX_UPDATE('ID', 'HTML');";
 * &lt;/script>&lt;script src="startthreadJS">&lt;/script>&lt;/head>&lt;/html>"
 * </script>
 * </pre>
 *
 * So the malicious user will send this data
 *
 * <pre>
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * 164|x
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * &lt;script&gt;alert('boom!')&lt;/script&gt;
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * a
 * b
 * c
 * d
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * y|999
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * </pre>
 *
 * If RaldaNorFilterReader is not being used then user will be guessed Window
 * ID of another user.
 * </p>
 *
 * <p>
 * In future the best approach would be to encrypt data for every line
 * (base64?), and let the RaldaNorLoader library to decrypt the data according
 * the window id seed, but this should be evaluated in terms of performance
 * because encryption algorithms are very CPU consuming.
 * </p>
 */
public class RaldaNorFilterInputStream extends BufferedInputStream {

    /**
     * This is 1 on Unix and 2 on Windows. A match is used only once this many bytes follow it. The
     * actual line end is detected separately by countEndLineChars.
     */
    private static final int SYSTEM_LINE_SEP_LENGTH = System.getProperty("line.separator").length();

    private static final int BUFFER_SIZE = 8192;

    private final byte[] startPattern;
    private final ByteArrayKMP kmp;

    /**
     * Set once discarding has finished, on the first read or mark.
     */
    private boolean discardedPrecedingBytes;

    /**
     * The data will be eat-ten before the and including first occurrence of
     * {@code verificationID}, and then a normal reading will take place.
     *
     * @param delimiterID
     *            preceding data will be discarded, when the delimiterID will be
     *            meet the first time
     * @param is
     *            InputStream to filter
     */
    public RaldaNorFilterInputStream(final String delimiterID, final InputStream is)
            throws IllegalArgumentException, IOException {
        super(is);

        if (delimiterID == null) {
            throw new IllegalArgumentException("Can not specify a NULL delimiter ID");
        }

        // Matched as UTF-8 bytes, so the stream must encode the delimiter the same way for it to
        // be found.
        startPattern = delimiterID.getBytes("utf-8");
        kmp = new ByteArrayKMP(startPattern);
    }

    @Override
    public int read() throws IOException {
        discardedBytesIfNeeded();
        return super.read();
    }

    private void discardedBytesIfNeeded() throws IOException {
        if (!discardedPrecedingBytes) {
            discardPrecedingBytes();
            // Set after the discard, so if the discard throws, the next read retries it.
            discardedPrecedingBytes = true;
        }
    }

    @Override
    public void mark(final int readlimit) {
        // Dangerous to apply the filter in the mark method since will trigger a discard of the preceding bytes
        // so we will just trigger it if it is needed
        try {
            discardedBytesIfNeeded();
        } catch (IOException e) {
            // Nothing to do if exception is thrown!
            // the exception will eventually be thrown in the read
        }
        // The discard uses mark and reset itself, so it must finish before the caller's mark is
        // set, or that mark would be replaced.
        super.mark(readlimit);
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        discardedBytesIfNeeded();
        return super.read(b, off, len);
    }

    /**
     * Reads up to BUFFER_SIZE bytes per pass. On a match, everything before it, the delimiter and
     * its line end are skipped. If the stream ends without a match, all bytes read stay consumed
     * and later reads see end of stream.
     */
    private void discardPrecedingBytes() throws IOException {

        final byte [] buffer = new byte [BUFFER_SIZE];
        final int patternLength = startPattern.length;
        final int patternLengthEOL = patternLength + SYSTEM_LINE_SEP_LENGTH;

        int idxPattern;
        int bytesReadOffset = 0; // Save the offset if that find first the pattern and return negative number

        // Search the pattern in the InputStream
        while (true) {

            // Save the position for the resetting to before of the pattern
            if (bytesReadOffset == 0) {
                // Marked only at the start of a pass, so reset returns to buffer[0]; the read
                // limit covers a full buffer. super.mark and super.read bypass the overrides, so
                // discarding cannot recurse into itself.
                super.mark(BUFFER_SIZE + 10);
            }

            // Read data, trying reading till the buffer is not full
            int bytesRead = super.read(buffer, bytesReadOffset, buffer.length - bytesReadOffset);

            if (bytesRead == -1) {
                return;
            }
            // While no more than patternLengthEOL bytes are held, the next pass appends to them
            // under the same mark.
            bytesReadOffset += bytesRead;

            // Search the pattern in the data read so far
            idxPattern = kmp.search(buffer, 0, bytesReadOffset);

            // Requires room for a line end after the match, so countEndLineChars looks at bytes
            // that were actually read. A 40-byte delimiter at index 10 on Unix needs at least 51
            // bytes.
            if (idxPattern >= 0 && (idxPattern + patternLengthEOL) <= bytesReadOffset) {

                // reset the InputStream before of the pattern
                reset();

                // Read till the end of the pattern
                skipTillEndOfPattern(buffer, patternLength, idxPattern);

                return;

            } else if (bytesReadOffset > patternLengthEOL) {

                // Be careful of the resetting at the point you mark earlier.
                reset();

                // already read BUFFER_SIZE elements, so we cannot decide
                // if the InputStream contains the pattern or not.
                skipPatternLength(patternLengthEOL, bytesReadOffset);
                // The skip above leaves the last patternLengthEOL bytes unread, so a delimiter
                // split across passes is found in the next one. For example, after 8192 bytes with
                // patternLengthEOL 41, 8151 bytes are skipped. The next pass marks afresh.
                bytesReadOffset = 0;
            }

        }

    }

    @SuppressFBWarnings(value = { "SR_NOT_CHECKED" }, justification = "We can safely skip bytesReadOffset - patternLengthEOL since it is less then bytesRead")
    private void skipPatternLength(int patternLengthEOL, int bytesReadOffset) throws IOException {
        skip(bytesReadOffset - patternLengthEOL);
    }

    @SuppressFBWarnings(value = { "SR_NOT_CHECKED" }, justification = "We can safely skip since we read at least idxPattern + patternLength + 1 (unix) or 2 (win)")
    private void skipTillEndOfPattern(byte[] buffer, int patternLength, int idxPattern) throws IOException {
        // Read till the end of the pattern, go forward the length
        // of the pattern several time and at least once
        // Calculate the EOL
        int endOfPattern = idxPattern + patternLength + countEndLineChars(buffer, idxPattern + patternLength);
        // Skips from the mark to past the line end. A 40-byte delimiter at 10 followed by CR LF
        // skips 52. Without a line end, only the delimiter is skipped.
        skip(endOfPattern);
    }

    /**
     * 10 is LF and 13 is CR. CR LF counts 2, a lone LF or CR counts 1, and anything else counts 0.
     */
    private int countEndLineChars(byte [] bytes, int index) {
        // do not care about \n in the stored pattern, just override it with the right one
        if (bytes[index] == 10) {
            // unix
            return 1;
        } else if (bytes[index] == 13 && bytes[index +1] == 10) {
            // windows
            return 2;
        } else if (bytes[index] == 13) {
            // old mac
            return 1;
        }
        return 0;
    }

}
