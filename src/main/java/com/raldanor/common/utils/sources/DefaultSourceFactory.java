package com.raldanor.common.utils.sources;

import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * The class {@code DefaultSourceFactory} implements 3 kinds of {@code Source}.
 * <p/>
 * If a null or empty String is passed as {@code systemID}, the return value is {@code null}.
 * <p/>
 * {@code systemID}s starting with "/" are unixes absolute paths and are turned into a {@code FileSource}.
 * <p/>
 * If {@code systemID} is not a valid URL, a {@code FileSource} is tried first;
 * if that fails with a {@code SourceCreateException}, a {@code ResourceSource} is returned.
 *
 */

public class DefaultSourceFactory implements SourceFactory, Serializable
{
    private static final long serialVersionUID = 5207911235901279094L;

    @Override
    public Source create(final String systemID) throws SourceCreateException
    {
        if (Utils.isVoid(systemID)) {
            return null;
        }

        try {
            // Absolute paths skip URL parsing. createFileSource already throws for a missing file,
            // so the null check matters only for overrides that return null.
            if (systemID.startsWith("/")) {
                final Source source = createFileSource(systemID);

                if (source == null) {
                    throw new SourceCreateException("The file (" + systemID
                            + ") does not exist");
                } else {
                    return source;
                }
            }

            final URL url = new URL(systemID);
            final String protocol = url.getProtocol();
            // '+' is escaped before decoding so it stays a literal plus instead of becoming a
            // space, e.g. /a+b%20c decodes to /a+b c.
            final String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), Charset.defaultCharset());

            // The decoded path is used for file and sdftree. Any other protocol keeps the full
            // systemID for a ResourceSource.
            switch (protocol) {
                case "file":
                    return createFileSource(path);

                case "sdftree":
                    return new SdfTreeSource(new File(path));

                default:
                    return new ResourceSource(systemID);
            }
        } catch (final MalformedURLException e) {
            // Not a URL: try it as a relative file path, otherwise treat the raw string as a
            // resource.
            try {
                return createFileSource(systemID);
            }
            catch (final SourceCreateException ex) {
                return new ResourceSource(systemID);
            }
        }
    }

    /**
     * Overridable hook that every file-based branch goes through.
     */
    protected FileSource createFileSource(final String systemID)
            throws SourceCreateException
    {
        return new FileSource(new File(systemID));
    }
}
