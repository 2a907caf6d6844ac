package com.raldanor.common.utils;

/**
 * Holds MIME type constants only; the class cannot be instantiated.
 */
public final class ContentTypeUtils
{

    //-------------------------------------------------------------------------

    /**
     * MIME type for TEXT.
     */
    public static final String TEXT_MEDIA_TYPE = "text/plain";

    /**
     * MIME type for XML.
     */
    public static final String XML_MEDIA_TYPE = "text/xml";

    /**
     * MIME type for XHTML.
     */
    public static final String XHTML_MEDIA_TYPE = "application/xhtml+xml";

    /**
     * MIME type for HTML.
     */
    public static final String HTML_MEDIA_TYPE = "text/html";

    /**
     * MIME type for binary data.
     */
    public static final String OCTETSTREAM_MEDIA_TYPE = "application/octet-stream";

    //-------------------------------------------------------------------------

    private ContentTypeUtils()
    {}

    //-------------------------------------------------------------------------

}
