/*
 * Acts as both a SAX error handler and an XSLT error listener. It logs each problem with a
 * source-location prefix, rethrows errors and lets warnings pass. The location comes from walking
 * the exception's cause chain and taking the innermost exception that carries a locator;
 * SAXParseException locators are wrapped in SAXSourceLocator.
 */
package com.raldanor.xml

import com.raldanor.common.utils.xml.SAXSourceLocator
import javax.xml.transform.ErrorListener
import javax.xml.transform.SourceLocator
import javax.xml.transform.TransformerException
import java.util.Stack
import org.apache.xml.utils.WrappedRuntimeException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException

/**
 * The logger defaults to one named after this class; pass another to redirect output.
 */
class DefaultErrorLogger(private val log: Logger = LoggerFactory.getLogger(DefaultErrorLogger::class.java))
    : ErrorHandler, ErrorListener {

    /**
     * Rethrowing stops the parse at the first recoverable error instead of letting the parser
     * carry on.
     */
    @Throws(SAXException::class)
    override fun error(exception: SAXParseException) {
        log.error(getLocationMessage(exception), exception)
        throw exception
    }

    @Throws(SAXException::class)
    override fun fatalError(exception: SAXParseException) {
        log.error(getLocationMessage(exception), exception)
        throw exception
    }

    /**
     * Warnings are only logged, so processing goes on.
     */
    @Throws(SAXException::class)
    override fun warning(exception: SAXParseException) {
        log.warn(getLocationMessage(exception), exception)
    }

    @Throws(TransformerException::class)
    override fun error(exception: TransformerException) {
        log.error(getLocationMessage(exception), exception)
        throw exception
    }

    @Throws(TransformerException::class)
    override fun fatalError(exception: TransformerException) {
        log.error(getLocationMessage(exception), exception)
        throw exception
    }

    @Throws(TransformerException::class)
    override fun warning(exception: TransformerException) {
        log.warn(getLocationMessage(exception), exception)
    }

    private fun getLocationMessage(exception: Throwable): String =
            CauseChain(exception)
                    .locator()
                    ?.let { location(it) }
                    .orEmpty()
                    .ifEmpty { "(Location Unknown)" } +
                    exception.message

    /**
     * The public ID takes precedence over the system ID in the prefix.
     */
    private fun location(locator: SourceLocator): String =
            (locator.publicId ?: locator.systemId ?: "Id Unknown") +
                    "; line " + locator.lineNumber + "; column " + locator.columnNumber + ": "

    /**
     * The outermost exception is pushed first, so pops return the innermost cause first.
     */
    private class CauseChain(exception: Throwable) : Stack<Throwable>() {
        init {
            var e: Throwable? = exception
            while (e != null) {
                push(e)
                e = cause(e)
            }
        }

        private fun cause(exception: Throwable): Throwable? =
                when {
                    exception is TransformerException -> exception.cause
                    // Matched by class name, then cast to reach the wrapped exception.
                    exception.javaClass.name == "org.apache.xml.utils.WrappedRuntimeException" ->
                        (exception as WrappedRuntimeException).exception
                    exception is SAXException -> exception.cause
                    else -> null
                }

        /**
         * Each call pops one entry and recurses when that entry has no locator, so the innermost
         * located exception wins. The stack is consumed along the way, and an exhausted stack
         * yields null.
         */
        fun locator(): SourceLocator? =
                when {
                    isEmpty() -> null
                    else -> when (val e = pop()) {
                        null -> null
                        is TransformerException -> e.locator ?: locator()
                        is SAXParseException -> SAXSourceLocator(e)
                        else -> locator()
                    }
                }

    }

    /**
     * Walks the same chain forward from the outermost exception, overwriting the locator at each
     * level that has one, so the innermost locator again ends up in the prefix. SAX exceptions are
     * followed through their wrapped exception.
     */
    private fun _getLocationMessage(exception: Throwable): String {
        var unhandled: Throwable? = exception
        var locator: SourceLocator? = null
        do {
            if (unhandled is SAXParseException) {
                locator = SAXSourceLocator(unhandled)
            } else if (unhandled is TransformerException) {
                locator = unhandled.locator ?: locator
            }
            unhandled = when (unhandled) {
                is TransformerException -> unhandled.cause
                else -> if (unhandled!!::class.java.name == "org.apache.xml.utils.WrappedRuntimeException") {
                    (unhandled as WrappedRuntimeException).exception
                } else if (unhandled is SAXException) {
                    unhandled.exception
                } else {
                    null
                }
            }
        } while (unhandled != null)

        val message = if (locator != null) {
            (locator.publicId ?: locator.systemId ?: "Id Unknown") +
                    "; line " + locator.lineNumber +
                    "; column " + locator.columnNumber +
                    ": "
        } else {
            "(Location Unknown)"
        }

        return message + exception.message
    }
}
