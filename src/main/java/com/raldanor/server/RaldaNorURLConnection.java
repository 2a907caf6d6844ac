/*
 * Installs MainFileNameMap as the JVM-wide file name map and offers content-type guessing that can
 * be tied to a spooler. The spooler is passed to the map through the context under SPOOLER_KEY for
 * the duration of a single lookup.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.SourceFactory;

import java.net.URL;
import java.net.URLConnection;

/**
 * This class allows the content type of files, optionally within a spooler,
 * to be guessed.
 * 
 */
public abstract class RaldaNorURLConnection extends URLConnection {

    static final String SPOOLER_KEY = "RaldaNorURLConnection.SPOOLER_KEY";
    private static final Log log = LogFactory.getLog(RaldaNorURLConnection.class);

    /**
     * Guards init so the global map is wrapped only once; a second wrap would layer
     * MainFileNameMap over itself.
     */
    private static boolean inited = false;

    protected RaldaNorURLConnection(URL url) {
        super(url);
    }

    static synchronized void init(SourceFactory sourceFactory) {
        if (!inited) {
            // The map that was active before becomes the innermost fallback of the new map.
            URLConnection.setFileNameMap(new MainFileNameMap(URLConnection.getFileNameMap(), sourceFactory));
            inited = true;
        }
    }

    public static String guessContentTypeFromName(String fname) {
        return guessContentTypeFromName(fname, null);
    }

    public static String guessContentTypeFromName(String fname, Spooler spooler) {
        try {
            // The spooler is put into the context so that MainFileNameMap.findPluginName can read
            // it during this lookup.
            if (spooler != null)
                ContextUtils.getContext().put(SPOOLER_KEY, spooler);
            return URLConnection.guessContentTypeFromName(fname);
        } finally {
            // The key is removed even when no spooler was given or the lookup throws, so a stale
            // spooler never affects later lookups that use the same context.
            ContextUtils.getContext().remove(SPOOLER_KEY);
        }
    }
}
