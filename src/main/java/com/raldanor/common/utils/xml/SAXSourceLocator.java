package com.raldanor.common.utils.xml;

import javax.xml.transform.SourceLocator;

import org.xml.sax.SAXParseException;

/**
 * The position of a {@link SAXParseException} as a {@link SourceLocator}.
 */
public class SAXSourceLocator
    implements SourceLocator
{
    private final String publicId;

    private final String systemId;

    private final int lineNumber;

    private final int columnNumber;

    public SAXSourceLocator(final SAXParseException exception)
    {
        this.publicId = exception.getPublicId();
        this.systemId = exception.getSystemId();
        this.lineNumber = exception.getLineNumber();
        this.columnNumber = exception.getColumnNumber();
    }

    @Override
    public String getPublicId()
    {
        return publicId;
    }

    @Override
    public String getSystemId()
    {
        return systemId;
    }

    @Override
    public int getLineNumber()
    {
        return lineNumber;
    }

    @Override
    public int getColumnNumber()
    {
        return columnNumber;
    }
}
