package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.WrappedRuntimeException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Optionally piped from each XML Reader to centralize error logging conventions. Convenience
 * methods are available to associate this class with other XML processor types.
 */
public class DefaultErrorLogger implements ErrorHandler, ErrorListener {

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
     */
    @Override
    public void error(final SAXParseException exception) throws SAXException {
        /*
         * this is the way XML content spec validation is done The SAX parser needs something thrown
         * if validation fails
         */
        getLog().error(getLocationMessage(exception), exception);
        // Rethrowing makes the parser stop on recoverable errors, validation failures included,
        // instead of carrying on.
        throw exception;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public void fatalError(final SAXParseException exception) throws SAXException {
        getLog().fatalError(getLocationMessage(exception), exception);
        throw exception;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
     */
    @Override
    public void warning(final SAXParseException exception) throws SAXException {
        // Warnings are only logged; parsing continues.
        getLog().warn(getLocationMessage(exception), exception);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.transform.ErrorListener#error(javax.xml.transform.
     * TransformerException)
     */
    @Override
    public void error(final TransformerException exception) throws TransformerException {
        getLog().error(getLocationMessage(exception), exception);
        // Rethrowing aborts the transformation.
        throw exception;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.transform.ErrorListener#fatalError(javax.xml.transform.
     * TransformerException)
     */
    @Override
    public void fatalError(final TransformerException exception) throws TransformerException {
        getLog().fatalError(getLocationMessage(exception), exception);
        throw exception;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.xml.transform.ErrorListener#warning(javax.xml.transform.
     * TransformerException)
     */
    @Override
    public void warning(final TransformerException exception) throws TransformerException {
        getLog().warn(getLocationMessage(exception), exception);
    }

    /**
     * Traverse the location info and build a location message String where applicable.
     *
     * @param exception the Exception
     * @return the String "message"
     */
    private String getLocationMessage(final Throwable exception) {

        // Walks the nested causes. Each match overwrites the locator, so the innermost exception
        // carrying a location wins.
        SourceLocator locator = null;

        Throwable cause = exception;
        String location = null;

        do {
            // briefly looking for one of the (nested) Exceptions that
            // might contain position info
            if (cause instanceof SAXParseException) {
                locator = new SAXSourceLocator((SAXParseException) cause);
            } else if (cause instanceof TransformerException) {
                // A TransformerException without a locator does not erase a locator found further
                // out.
                final SourceLocator causeLocator = ((TransformerException) cause).getLocator();
                if (null != causeLocator) {
                    locator = causeLocator;
                }
            }

            // The walk ends at any exception other than these three wrapper kinds, or at a wrapper
            // with no nested exception.
            if (cause instanceof TransformerException) {
                cause = ((TransformerException) cause).getCause();
            } else if (cause.getClass().getName().equals("org.apache.xml.utils.WrappedRuntimeException")) { // $NON-NLS-1$
                cause = ((WrappedRuntimeException) cause).getException();
            } else if (cause instanceof SAXException) {
                cause = ((SAXException) cause).getException();
            } else {
                // time to stop
                cause = null;
            }
        } while (null != cause);

        if (null != locator) {
            final String id;
            if ((null != locator.getPublicId())) {
                id = locator.getPublicId();
            } else if ((null != locator.getSystemId())) {
                id = locator.getSystemId();
            } else {
                id = "Id Unknown";
            }
            location = id + "; line " + locator.getLineNumber() + "; column " + locator.getColumnNumber() + ": ";
        } else {
            // no locator, oh well
            location = "(Location Unknown)";
        }

        // The message is always that of the outer exception, not of the one that supplied the
        // location.
        return location + exception.getMessage();

    }

}
