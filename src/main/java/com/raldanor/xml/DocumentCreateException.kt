/*
 * Signals document creation failure, with an optional message and cause.
 */
package com.raldanor.xml

class DocumentCreateException : Exception {

    constructor(message: String?) : super(message)

    constructor(message: String?, throwable: Throwable?) : super(message, throwable)
}
