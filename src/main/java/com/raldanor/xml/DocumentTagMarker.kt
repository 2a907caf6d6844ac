/*
 * DSL marker that stops nested builder lambdas from implicitly calling outer receivers.
 */
package com.raldanor.xml

@DslMarker
annotation class DocumentTagMarker
