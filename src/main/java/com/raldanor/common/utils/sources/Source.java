/*
 * Content that can be read as a stream and checked for changes.
 */
package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;

public interface Source {
    boolean wasModified();
    InputStream getInputStream()
        throws IOException;
}
