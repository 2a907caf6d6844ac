/*
 * Name-to-value lookup; Expander treats a null result as empty.
 */
package com.raldanor.server.utils;

interface PropertySource {

	String getProperty(final String propertyName);
}
