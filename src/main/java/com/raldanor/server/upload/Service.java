/*
 * Holds one configured upload service read from an XML element: its uri, its sdf path and a set of
 * compiled regexes that decide which names the service accepts.
 */
package com.raldanor.server.upload;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * RaldaNor Multi File Upload bean.
 */
public final class Service
{

    private final String uri;
    private final String path;
    private final Set<Pattern> patterns = new HashSet<Pattern>();

    private Service (
        final String uri,
        final String path,
        final NodeList regexs)
    {
        this.uri = uri;
        this.path = path;
        // Each mfu:regex element anywhere below the service element is compiled here, so an
        // invalid expression makes construction throw PatternSyntaxException.
        for (int i = 0, length = regexs.getLength(); i < length; ++i) {
            this.patterns.add(Pattern.compile(regexs.item(i).getTextContent()));
        }
    }

    /**
     * @return the uri
     */
    public String getUri ()
    {
        return this.uri;
    }

    /**
     * @return the SDF path
     */
    public String getPath ()
    {
        return this.path;
    }

    /**
     * @param expr the expression to check
     * @return if expr matches one of the registered patterns, or no pattern is registered
     */
    public boolean matches (final String expr)
    {
        for (final Pattern pattern : this.patterns) {
            // matches() needs the whole string to fit, so .*\.pdf accepts a.pdf but not a.pdf.txt.
            if (pattern.matcher(expr).matches()) {
                return true;
            }
        }

        // Reached only when no pattern matched, so this is true just for a service with no
        // patterns, which accepts everything.
        return this.patterns.isEmpty();
    }

    static Service newService (final Element element)
    {
        // DOM getAttribute returns an empty string when an attribute is absent, so uri or path may
        // be empty but not null.
        return new Service(
                           element.getAttribute("uri"),
                           element.getAttribute("sdf"),
                           element.getElementsByTagName("mfu:regex"));
    }

    @Override
    public String toString ()
    {
        return String.format(
                             "Service uri (%s), SDF (%s)",
                             getUri(),
                             getPath());
    }
}
