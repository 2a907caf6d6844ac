/*
 * Maps the single prefix "ef" to one fixed namespace URI for XPath-style lookups. Reverse lookups
 * from URI to prefix always find nothing. Each query is logged at debug level when that is
 * enabled.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Provide a namespace context for the RaldaNor namespace.
 */
public class RaldaNorNamespaceContext implements NamespaceContext {

    private final Log log;

    /**
     * The only prefix this context recognizes; matching is exact and case-sensitive through
     * equals.
     */
    private static final String EF_PREFIX = "ef";

    public RaldaNorNamespaceContext(final Log log) {
        this.log = log;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.namespace.NamespaceContext#getNamespaceURI(java.lang.String)
     */
    @Override
    public String getNamespaceURI(final String prefix) {

        // The guard skips building the message string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("prefix (" + prefix + ")");
        }

        String namespaceURI = null;

        // The isVoid check runs first, so equals is only reached after it accepts the prefix; any
        // prefix other than "ef" leaves the result null.
        if (!Utils.isVoid(prefix) //
                && prefix.equals(EF_PREFIX)) { // $NON-NLS-1$

            namespaceURI = "http://www.raldanor.com/2000/RaldaNor";

        }

        return namespaceURI;

    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.namespace.NamespaceContext#getPrefix(java.lang.String)
     */
    @Override
    public String getPrefix(final String namespace) {
        if (log.isDebugEnabled()) {
            log.debug("namespace (" + namespace + ")");
        }

        // Returns null even for the URI that "ef" maps to, so this mapping works in one direction
        // only.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.namespace.NamespaceContext#getPrefixes(java.lang.String)
     */
    @Override
    public Iterator<String> getPrefixes(final String namespace) {
        if (log.isDebugEnabled()) {
            log.debug("namespace (" + namespace + ")");
        }
        // An empty list gives an empty iterator for every namespace.
        final List<String> empty = Collections.emptyList();
        return empty.iterator();
    }

}
