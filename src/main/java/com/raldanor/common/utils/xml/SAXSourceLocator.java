package com.raldanor.common.utils.xml;

import org.xml.sax.SAXParseException;

/**
 * The position of a {@link SAXParseException} as a {@link javax.xml.transform.SourceLocator}, as Xalan
 * reads it.
 */
public class SAXSourceLocator
    extends org.apache.xml.utils.SAXSourceLocator
{
    public SAXSourceLocator(final SAXParseException exception)
    {
        // The parent class reads the public and system ids, line and column from the exception.
        super(exception);
    }
}
