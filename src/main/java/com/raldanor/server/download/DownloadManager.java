/*
 * Declares the contract of a download manager, which runs a download and recognizes request
 * sequences. It also holds the configuration property keys and defaults that
 * AbstractDownloadManager reads.
 */
package com.raldanor.server.download;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DownloadManager
{

    // RALDANOR CONFIG CONSTANTS

    String READ_BUFFER_SIZE = "ef.download.read.buffer.size";

    String WRITE_BUFFER_SIZE = "ef.download.write.buffer.size";

    String MIMETYPE_MAPPING_TEXT = "ef.download.mimetype.mapping.text";

    String MIMETYPE_MAPPING_OCTETSTREAM = "ef.download.mimetype.mapping.octetstream";

    // DEFAULT CONSTANTS

    int DEFAULT_WRITE_BUFFER_SIZE = 8 * 1024;

    int DEFAULT_READ_BUFFER_SIZE = 8 * 1024;

    String DEFAULT_READ_BUFFER_SIZE_STR = "" + DEFAULT_READ_BUFFER_SIZE;

    String EF_DOWNLOAD_STREAM_SLEEP_TIME = "ef.download.stream.sleep.time";

    /**
     * In seconds; AbstractDownloadManager multiplies it by 1000.
     */
    long DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME = 5;

    String EF_DOWNLOAD_STREAM_SLEEP_TIME_DATA = "ef.download.stream.sleep.time.data";

    /**
     * Used as it is, and also the fallback when a negative value is configured.
     */
    long DEFAULT_DOWNLOAD_STREAM_SLEEP_TIME_DATA = 750;

    String EF_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT = "ef.download.stream.inactivity.timeout";

    /**
     * In seconds, converted to milliseconds the same way as the sleep time.
     */
    long DEFAULT_DOWNLOAD_STREAM_INACTIVITY_TIMEOUT = 300;

    long DEFAULT_INACTIVITY_TIME = 300L;
    
    String ALLOW_HIDDEN_FILE_DOWNLOAD = "ef.allow.hidden.file.download"; 
    
    void executeDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    boolean recognizeRequestSequence(HttpServletRequest request);

}
