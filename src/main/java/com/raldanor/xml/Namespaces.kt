/*
 * Holds namespace URI strings for XInclude and the EF vocabulary.
 */
package com.raldanor.xml

object Namespaces {
    const val XINCLUDE_NS = "http://www.w3.org/2001/XInclude"
    const val EF_NS = "http://www.raldanor.com/2000/RaldaNor"
}
