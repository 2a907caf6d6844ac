/*
 * Splits the data of an xml-stylesheet processing instruction into name/value pseudo-attributes
 * with a regular expression, and gives an order in which stylesheets not marked alternate come
 * first.
 */
package com.raldanor.common.utils.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.ProcessingInstruction;

/**
 * The pseudo-attributes of an {@code xml-stylesheet} processing instruction.
 * Primary stylesheets sort before alternate ones; otherwise document order is kept.
 */
class XMLStylesheetProcessingInstructionWrapper
    implements Comparable<XMLStylesheetProcessingInstructionWrapper>
{
    /**
     * Group 2 takes the opening quote and the back-reference needs the same quote to close, so in
     * href='a"b' the value is a"b; the lazy group 3 stops at the first matching quote.
     */
    private static final Pattern PSEUDO_ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*([\"'])(.*?)\\2");

    private final Map<String, String> attributes = new HashMap<String, String>();

    XMLStylesheetProcessingInstructionWrapper(final ProcessingInstruction pi)
    {
        final Matcher m = PSEUDO_ATTRIBUTE.matcher(pi.getData());
        while (m.find()) {
            // A name given twice keeps its last value.
            attributes.put(m.group(1), m.group(3));
        }
    }

    public String getHref()
    {
        return attributes.get("href");
    }

    public boolean isAlternate()
    {
        return "yes".equals(attributes.get("alternate"));
    }

    @Override
    public int compareTo(final XMLStylesheetProcessingInstructionWrapper other)
    {
        // Boolean.compare puts false before true; alternate counts only when exactly "yes", and
        // equal flags give 0.
        return Boolean.compare(isAlternate(), other.isAlternate());
    }

    @Override
    public String toString()
    {
        return "xml-stylesheet " + attributes;
    }
}
