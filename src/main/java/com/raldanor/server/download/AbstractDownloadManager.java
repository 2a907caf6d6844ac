/*
 * Provides the shared groundwork for download managers. It reads download options from request
 * parameters, checks file paths and plugin codes, and finds the spooler and file to serve. It also
 * reads tuning values from configuration and chooses the response content type. Most request
 * options are read under a plain name and, when that one is void or not true, under the same name
 * with an underscore in front. Configuration values are read again through Utils.getProperty on
 * each call, except the hidden-file flag, which is read once in the constructor. setContentType
 * uses two configured MIME type lists that are cached and rebuilt only when their property text
 * changes.
 */
package com.raldanor.server.download;

import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorURLConnection;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Concrete subclasses must implement executeDownload; this class supplies only helpers and a
 * default recognizeRequestSequence.
 */
public abstract class AbstractDownloadManager implements DownloadManager
{

    // request param constants

    protected static final String SPOOLER = "spooler";

    protected static final String FILE = "file";

    protected static final String STREAMING = "streaming";

    protected static final String OFFSET = "offset";

    protected static final String FILESIZE = "size";
    
    protected static final String KEEP_ALIVE = "keepalive";

    protected static final String PLUGIN = "_plugin";
    
    // constants

    protected static final Set<String> DOWNLOAD_PARAMETERS = new HashSet<String>();

    private static final String UNDERSCORE = "_";

    /**
     * Accepts a word character followed by any mix of word characters, dots and hyphens, so
     * "my.plugin-1" matches while ".hidden" or "a/b" do not.
     */
    private static final Pattern PLUGIN_VALIDATION = Pattern.compile("\\w[\\w.-]*");

    /**
     * Matches either kind of slash, so both Unix and Windows separators split a path into
     * segments.
     */
    private static final Pattern PATH_SEPARATORS = Pattern.compile("[/\\\\]");

    /**
     * Registers each download parameter name both bare and with the underscore prefix, for example
     * "offset" and "_offset"; the plugin name is added once because it already starts with an
     * underscore.
     */
    static
    {
        DOWNLOAD_PARAMETERS.add(SPOOLER);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + SPOOLER);

        DOWNLOAD_PARAMETERS.add(FILE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + FILE);

        DOWNLOAD_PARAMETERS.add(STREAMING);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + STREAMING);

        DOWNLOAD_PARAMETERS.add(OFFSET);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + OFFSET);

        DOWNLOAD_PARAMETERS.add(FILESIZE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + FILESIZE);
        
        DOWNLOAD_PARAMETERS.add(KEEP_ALIVE);
        DOWNLOAD_PARAMETERS.add(UNDERSCORE + KEEP_ALIVE);

        DOWNLOAD_PARAMETERS.add(PLUGIN);
    }

    

    protected Log getLog()
    {
        // Looked up on each call with the runtime class, so messages appear under the concrete
        // subclass's logger.
        return LogFactory.getLog(getClass());
    }

    // --- Fields ----

    private boolean allowHiddenFileDownload = false;

    /**
     * Holds the last parsed read buffer size; readBufferSize returns it unchanged when the
     * configured value is not a number.
     */
    private int readBufferSize = DownloadManager.DEFAULT_READ_BUFFER_SIZE;

    /**
     * Same role for writes, starting at -1 until a value is parsed.
     */
    private int writeBufferSize = -1;

    private final SpoolerRepository itsSpoolerRepository;

    // MIMETYPE MAPPINGS - CACHING
    private volatile String mimetypesText = "";

    /**
     * Like mimetypesText, holds the raw property text the matching set was built from; comparing
     * it with the current property decides whether to rebuild.
     */
    private volatile String mimetypesOctet = "";

    private Set<String> mimetypesTextSet = new HashSet<String>();

    private Set<String> mimetypesOctetSet = new HashSet<String>();

    /**
     * Separate locks let the two caches be rebuilt independently of each other.
     */
    private final Object mimetypesTextLock = new Object();

    private final Object mimetypesOctetLock = new Object();

    // --- Constructor ---

    protected AbstractDownloadManager()
    {
        itsSpoolerRepository = Utils.locate(SpoolerRepository.class);

        // Read only here, so changing the property later does not affect an existing manager.
        allowHiddenFileDownload = Utils.isTrue(Utils.getProperty(ALLOW_HIDDEN_FILE_DOWNLOAD));
        // The results are discarded; these calls make a non-numeric sleep or timeout property fail
        // construction with a NumberFormatException from Long.parseLong.
        streamSleepTime();
        streamSleepTimeData();
        streamInactivityTimeout();
    }

    protected SpoolerRepository spoolerRepository()
    {
        return itsSpoolerRepository;
    }

    // ------------------------------------------
    // Public methods
    // ------------------------------------------
    @Override
    public boolean recognizeRequestSequence(HttpServletRequest request)
    {
        // By default no request sequence is recognized; subclasses that handle one override this.
        return false;
    }
    
    // ------------------------------------------
    // Core Internals
    // ------------------------------------------

    /**
     * Allow downloading hidden files, files with names started with dot ('.').
     * 
     */
    protected boolean allowHiddenFileDownload()
    {
        return allowHiddenFileDownload;
    }

    /**
     * Basic validation (not allowing relative path)
     * 
     */
    protected boolean isValidFilePath(String file)
    {
        // Rejects null and any path that contains a ".." segment, whichever separator is used.
        return 
            file != null
            && !file.contains("../")
            && !hasParentSegment(file);
    }

    private static boolean hasParentSegment(String file)
    {
        // The -1 limit keeps trailing empty segments, and trimming means " .. " also counts; for
        // example "a\\..\\b" splits into "a", "..", "b" and is rejected.
        for (String segment : PATH_SEPARATORS.split(file, -1))
        {
            if ("..".equals(segment.trim()))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Plugin code check
     * 
     * 
     */
    protected boolean isValidPlugin(String plugin)
    {
        // A void plugin code is accepted and means no plugin was requested.
        return Utils.isVoid(plugin) || PLUGIN_VALIDATION.matcher(plugin).matches();
    }

    /**
     * Warning: set in seconds
     */
    protected long streamSleepTime()
    {
        final String tmp = Utils.getProperty(EF_DOWNLOAD_STREAM_SLEEP_TIME, String.valueOf(DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME));

        // The property is in seconds and is returned in milliseconds, so the default 5 becomes
        // 5000.
        return Long.parseLong(tmp) * 1000;
    }

    protected long streamSleepTimeData()
    {
        final String tmp = Utils.getProperty(EF_DOWNLOAD_STREAM_SLEEP_TIME_DATA, String.valueOf(DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA));

        // Unlike the other two stream timings, this value is returned without unit conversion.
        final long sleepTime = Long.parseLong(tmp);

        // A negative setting falls back to the default of 750.
        if (sleepTime < 0)
            return DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA;

        return sleepTime;
    }

    /**
     * Warning: set in seconds
     */
    protected long streamInactivityTimeout()
    {
        final String tmp = Utils.getProperty(EF_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT, String.valueOf(DEFAULT_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT));

        // Converts seconds to milliseconds, so the default 300 becomes 300000.
        return Long.parseLong(tmp) * 1000;
    }

    /**
     * If 'streaming' parameter is present and true, the streaming mode is enabled, ie: the
     * downloader will continue to download the input until it is finished.
     */
    protected boolean isStreaming(HttpServletRequest request)
    {
        boolean isStreaming = Utils.isTrue(request.getParameter(STREAMING));
        // The underscore variant is tried whenever the plain one is not true, so
        // "streaming=false&_streaming=true" still turns streaming on.
        if (!isStreaming)
        {
            isStreaming = Utils.isTrue(request.getParameter(UNDERSCORE + STREAMING));
        }

        return isStreaming;
    }

    /**
     * If the 'size' parameter is present, the downloader will use this one. The purpose is to give
     * a way to specify the file size when the input stream is empty.
     * 
     * @return -1 if no size specified
     */
    protected long fileSize(HttpServletRequest request)
    {

        long fileSize = -1;

        try
        {
            // A missing parameter makes trim throw NullPointerException and a non-numeric one
            // throws NumberFormatException. Both are caught so the underscore variant is tried,
            // and -1 is kept if that fails too. For example, no "size" and "_size=42" gives 42.
            fileSize = Long.parseLong(request.getParameter(FILESIZE).trim());
        }
        catch (Exception exc)
        {
            try
            {
                fileSize = Long.parseLong(request.getParameter(UNDERSCORE + FILESIZE).trim());
            }
            catch (Exception e)
            {
                // Intentionally void
            }
        }

        return fileSize;
    }

    /**
     * Check if the flag keep_alive avoiding the raw_streaming activation is defined in the URI
     */
    protected boolean rawStreaming(HttpServletRequest request)
    {
        String keepAlive = request.getParameter(KEEP_ALIVE);
        
        if(Utils.isVoid(keepAlive))
        {
            keepAlive = request.getParameter(UNDERSCORE + KEEP_ALIVE);
        }
        
        // Raw streaming is on unless keepalive is true, so a request without either keepalive
        // parameter yields true.
        return !Utils.isTrue(keepAlive);
    }
    
    /**
     * If the 'offset' parameter is present, the downloader will try to stream
     * the file from the specified offset. By default the download will start
     * from the beginning of the file.
     * 
     */
    protected long streamingOffset(HttpServletRequest request)
    {
        String offset = request.getParameter(OFFSET);
        
        if(Utils.isVoid(offset))
        {
            offset = request.getParameter(UNDERSCORE + OFFSET);
        }
        
        // Void or non-numeric text yields 0; a negative number passes through unchanged.
        return convertOffset(offset);
    }

    protected long convertOffset(String offset)
    {
        long fileOffset = 0;

        if (!Utils.isVoid(offset))
        {
            try
            {
                fileOffset = Long.parseLong(offset);
            }
            catch (NumberFormatException nfe)
            {
                getLog().debug("Offset not a number.", nfe);
                fileOffset = 0;
            }
        }

        return fileOffset;
    }

    /**
     * Fills the two caller-supplied buffers by appending, and returns true only when both a
     * spooler URI and a file name were found. With a null buffer it returns false without reading
     * the request or logging.
     */
    protected boolean retrieveSpoolerUriFile(HttpServletRequest req, HttpServletResponse resp, StringBuffer spoolerUri, StringBuffer file) throws IOException
    {
        boolean result = false;
	    if ( ( spoolerUri != null) && ( file != null) ) 
        {
            String spoolerDirectory = req.getParameter(SPOOLER);

            if (Utils.isVoid(spoolerDirectory))
            {
                spoolerDirectory = req.getParameter(UNDERSCORE + SPOOLER);
            }

            if (!Utils.isVoid(spoolerDirectory))
            {
                String uri = spoolerDirectory.startsWith("spooler://") ? spoolerDirectory : "spooler://" + spoolerDirectory;
                spoolerUri.append(uri);

                String fileParam = req.getParameter(FILE);
                if (Utils.isVoid(fileParam))
                {
                    fileParam = req.getParameter(UNDERSCORE + FILE);
                }
                // A spooler without a file name leaves the spooler URI appended but still returns
                // false.
                if (!Utils.isVoid(fileParam))
                {
                    file.append(fileParam);
                    result = true;
                }
            }
            else
            {
                // Without a spooler parameter, the path info is split at its last slash into
                // spooler URI and file name.
                final String pathinfo = req.getPathInfo();
                if (pathinfo != null)
                {
                    final String pathinfoWithoutSlash = req.getPathInfo().substring(1);
                    // Example: path info "/dir/sub/name.txt" gives uri "dir/sub" and file
                    // "name.txt". With no further slash, i is -1 and both buffers receive the
                    // whole remainder.
                    int i = pathinfoWithoutSlash.lastIndexOf("/");
                    String uri = pathinfoWithoutSlash;
                    if (i > 0)
                    {
                        uri = pathinfoWithoutSlash.substring(0, i);
                    }
                    spoolerUri.append(uri);
                    file.append(pathinfoWithoutSlash.substring(i + 1));
                    result = true;
                }
            }
            if(!result)
            {
                getLog().error("The request doesn't contain download parameters");
            }

        }
        return result;
    }
    
    
    protected int readBufferSize()
    {
        // Read again on each call, so a configuration change takes effect on the next download; an
        // invalid value is logged and the previous size is returned.
        final String tmp = Utils.getProperty(READ_BUFFER_SIZE, DEFAULT_READ_BUFFER_SIZE_STR);

        try
        {
            readBufferSize = Integer.parseInt(tmp);
        }
        catch (NumberFormatException nfe)
        {
            getLog().error("Invalid Download read buffer size (" + tmp + ")", nfe);
        }

        return readBufferSize;
    }

    protected int writeBufferSize()
    {
        // An absent property yields -1; an invalid one is logged and the last parsed value,
        // initially -1, is returned.
        final String tmp = Utils.getProperty(WRITE_BUFFER_SIZE, "-1");

        try
        {
            writeBufferSize = Integer.parseInt(tmp);
        }
        catch (NumberFormatException nfe)
        {
            getLog().error("Invalid Download write buffer size (" + tmp + ")", nfe);
        }

        return writeBufferSize;
    }

    /**
     * Hack to force Windows Explorer to read the text file instead of downloading
     * it
     */
    private void hackStreamingHeader4Explorer(HttpServletResponse resp, String file, String contentType)
    {
        if ((file == null) || (contentType == null) || (resp == null))
        {
            return;
        }

        // Only text/plain gets the inline disposition, and the filename always ends in ".txt;". So
        // "server.log" becomes "inline; filename=server.log.txt;" and "a.txt" gives "inline;
        // filename=a.txt;".
        if (contentType.equalsIgnoreCase("text/plain"))
        {
            String ext = file.endsWith(".txt") ? ";" : ".txt;";
            resp.addHeader("Content-Disposition", "inline; filename=" + file + ext);
        }
    }

    /**
     * Sets the Mime Type in the response
     */
    protected void setContentType(HttpServletResponse resp, String file, boolean streaming, Spooler spooler)
    {
        String contentType = RaldaNorURLConnection.guessContentTypeFromName(file, spooler);
        String finalContentType = null;

        // When no type could be guessed for a streamed file, text/plain is assumed so that it goes
        // through the mapping and header steps below.
        if (Utils.isVoid(contentType) && streaming)
        {
            getLog().debug("Streaming is ON - forcing the content-type to (text/plain)");

            contentType = "text/plain";
        }

        // Override the guessed content type:
        // If contentType found in mimetypes mapping of text files then set
        // it with text/plain
        // if contentType found in mimetypes mapping of octet stream files
        // then set it with application/octet-stream
        if (getMimetypesMappingText().contains(contentType))
        {
            // The text list is checked before the octet-stream list, so a type listed in both maps
            // to text/plain. For example, with the text property set to "application/xml,
            // text/csv", a guessed application/xml is sent as text/plain.
            finalContentType = "text/plain";
        }
        else if (getMimetypesMappingOctet().contains(contentType))
        {
            finalContentType = "application/octet-stream";
        }
        else
        {
            finalContentType = contentType;
        }

        if (getLog().isDebugEnabled())
            getLog().debug(String.format("Guessed content-type(%s), final content-type (%s) for file(%s)", contentType, finalContentType, file));

        resp.setContentType(finalContentType);

        // The inline header is added only for streamed responses, after the final type has been
        // set.
        if (streaming)
        {
            hackStreamingHeader4Explorer(resp, file, finalContentType);
        }
    }

    /**
     * Get the text mimetype mapping from the configuration, cached until it changes
     */
    private Set<String> getMimetypesMappingText()
    {
        final String newMimetypeMapping = Utils.getProperty(MIMETYPE_MAPPING_TEXT, "");
        // A cheap comparison runs first without the lock; the second check inside the lock stops
        // callers that raced past it from rebuilding the set again.
        if (!mimetypesText.equals(newMimetypeMapping))
        {
            synchronized (mimetypesTextLock)
            {
                if (!mimetypesText.equals(newMimetypeMapping))
                {
                    mimetypesTextSet = splitAsSet(newMimetypeMapping, ",");
                    // The set is replaced before the volatile text is updated, so a caller that
                    // reads the new text also sees the matching set.
                    mimetypesText = newMimetypeMapping;
                }
            }
        }
        return mimetypesTextSet;
    }

    private Set<String> splitAsSet(String propValue, String regex)
    {
        Set<String> tokenSet = new HashSet<String>();

        // An empty property gives a single empty token, which is dropped, so the set is empty; "
        // a, ,b " yields {"a", "b"}.
        for (String token : propValue.split(regex))
        {
            String normToken = token.trim();
            if (normToken.length() > 0)
            {
                tokenSet.add(normToken);
            }
        }

        return tokenSet;
    }

    /**
     * Get the octet-stream mimetype mapping from the configuration, cached until it changes
     */
    private Set<String> getMimetypesMappingOctet()
    {
        final String newMimetypeMapping = Utils.getProperty(MIMETYPE_MAPPING_OCTETSTREAM, "");

        // Same check-lock-recheck caching as the text mapping, keyed on the octet-stream property.
        if (!mimetypesOctet.equals(newMimetypeMapping))
        {
            synchronized (mimetypesOctetLock)
            {
                if (!mimetypesOctet.equals(newMimetypeMapping))
                {
                    mimetypesOctetSet = splitAsSet(newMimetypeMapping, ",");
                    mimetypesOctet = newMimetypeMapping;
                }
            }
        }
        return mimetypesOctetSet;
    }
}
