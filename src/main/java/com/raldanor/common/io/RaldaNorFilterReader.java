package com.raldanor.common.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Remove all data before and including the line specified as argument
 * </p>
 * 
 * <p>
 * The way the RaldaNor (in general we can define current user context, vs real user
 * context) works is that current user could forge any message (between the mark's)
 * to tell RaldaNor to create a session for another user. The best way to prevent
 * that is to eat the data before the unique ID specified by the user.
 * </p>
 * 
 * <p>
 * Example: for pbstracejob we have the following protocol:
 * <ul>
 *  <li>unique ID START mark
 *  <li>Data
 *  <li>unique ID END mark
 * </ul>
 * Where the data is unknown, and the unique ID is a timestamp determinate by RaldaNor not available to be guessed.
 * Example:
 * <pre>
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_START
 * fwdtrcl -jobid 479
 * WARNING: No files for job 479
 * ECB2F032-71D8-435D-BF94-4C2CF3F30E66_END
 * </pre> 
 * 
 * So in case the user is running a job with a certain rank you could assume
 * that's data will be displayed using this format:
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
 * Which correspond to the generation of new perl thread: we will use this HTML tag 
 * in order to replace the HTML content already displayed 
 * <pre>
 * <script>var tag = '&lt;html>&lt;head>&lt;script language="JavaScript">
 *     var appendDataJS = "top.EF_AJAX_UPDATE('ID', 'HTML');";
 * &lt;/script>&lt;script src="startthreadJS">&lt;/script>&lt;/head>&lt;/html>"</script>
 * </pre>
 * So the malicious user will send this data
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
 * If RaldaNorFilterReader is not being used then user will be guessed Window ID 
 * of another user.
 *
 * </p>
 * 
 * <p>
 * In future the best approach would be to encrypt data for every line (base64?), and let the 
 * RaldaNorLoader library to decrypt the data according the window id seed, but this should
 * be evaluated in terms of performance because encryption algorithms are very CPU consuming.
 * </p> 
 * 
 */
public class RaldaNorFilterReader extends BufferedReader {

    /**
     * Markers are whole lines compared with equals: the ID plus this suffix, with nothing else on
     * the line.
     */
    public final static String START_SUFFIX = "_START";

    public final static String END_SUFFIX = "_END";

    private static final Set<String> IGNORABLE_EXCEPTIONS_MESSAGES = new HashSet<String>(Arrays.asList("bad file descriptor", "bad file number",
            "stream closed"));

    private final String startUniqueID;

    private final String endUniqueID;

    private boolean startMatched;

    private boolean endMatched;

    /**
     * When true, the lines before the start marker are returned instead of those between the
     * markers.
     */
    private boolean readPreceding;

    /**
     * Constructor
     *
     * @param in
     *            the Reader to wrap
     * @param uniqueID
     *            the unique identifier used to place boundaries
     */
    public RaldaNorFilterReader(final Reader in, final String uniqueID) {
        super(in);

        if (uniqueID == null) {
            throw new IllegalArgumentException("Can not specify a NULL ID");
        }

        this.startUniqueID = uniqueID + START_SUFFIX;
        this.endUniqueID = uniqueID + END_SUFFIX;
    }

    /**
     * Constructor
     *
     * @param in
     *            the Reader to wrap
     * @param uniqueID
     *            the unique identifier used to place boundaries
     * @param readPreceding
     *            Enable/disable reading preceding data
     */
    public RaldaNorFilterReader(final Reader in, final String uniqueID, final boolean readPreceding) {
        this(in, uniqueID);
        setReadPreceding(readPreceding);
    }

    /**
     * Enable or disable reading preceding lines
     * @param readPreceding set to true to enable reading preceding lines.
     */
    public void setReadPreceding(boolean readPreceding) {
        this.readPreceding = readPreceding;
    }

    /**
     * Only readLine filters; the inherited read methods pass data through unchanged.
     */
    @Override
    public String readLine() throws IOException {

        // RaldaNorFilterReader reuse the same instance on every line
        // for this reason further invocation needs to return always null.
        if (endMatched) {
            return null;
        }

        // In this mode the start line ends the output. Nothing after it is read or returned, and
        // the end marker is not looked for.
        if ((readPreceding) && (startMatched)) {
            return null;
        }

        String line = superReadLine();

        if (readPreceding) {
            if ((line != null) && (line.equals(startUniqueID))) {
                startMatched = true;
                return null;
            }
        } else {
            if (line != null) {
                // Lines up to and including the first start marker are dropped, and later
                // start-marker lines count as ordinary data. For example, "x", "ID_START", "a",
                // "ID_END", "y" yields "a", then null.
                if (!startMatched) {

                    // Discard data before the start
                    while (line != null && !line.equals(startUniqueID)) {
                        line = superReadLine();
                    }

                    // We found it out, ready to return values from the very next line
                    startMatched = true;
                    // Also reached when the stream ends without a start marker; startMatched is
                    // then true and only null is returned.
                    line = superReadLine();
                }

                // check if is the end mark
                if (!endMatched) {

                    // The end line itself is not returned. From here on every call returns null
                    // without reading, so data after the end stays in the wrapped reader.
                    if (line != null && line.equals(endUniqueID)) {
                        endMatched = true;
                        line = null;
                    }
                }
            }
        }

        return line;
    }

    /**
     * This method delegates to
     * {@link BufferedReader#readLine()} transparently adding exception
     * handling.
     *
     * @return the reader content until end of file if no exception are thrown
     *
     * @throws IOException
     *             if an IOException is thrown and is not recognized as an
     *             ignorable exception.
     */
    private String superReadLine() throws IOException {
        try {
            return super.readLine();
        } catch (IOException ioe) {
            // Treated as end of input; any other IOException propagates.
            if (isIgnorable(ioe)) {
                // this is probably an expected error if the process being watched has finished
                return null;
            } else {
                throw ioe;
            }
        }
    }

    private boolean isIgnorable(final IOException exception) {
        final String msg = exception.getMessage();
        // A null message is never ignorable; matching is exact after lowercasing.
        return msg != null && IGNORABLE_EXCEPTIONS_MESSAGES.contains(msg.toLowerCase());
    }
}
