package com.ef.metadata;

import org.owasp.encoder.Encode;

/**
 * This class manages the metadata to fill the ef:metadata section in the service output to add, modify and remove them.
 */
public class Metadata {
	
	/**
	 * Add or modify the value of a metadata
	 *
	 * @param key the unique id representing the metadata
	 * @param attribute the name of the metadata to add (e.g. license)
	 * @param value the value to add to the metadata
	 *
	 * @return the XML fragment to add to the service output
	 */
	public final static String add(final String key, final String attribute, final String value) {
		return add(key, attribute, value, true);
	}
	
	/**
	 * Add or modify the value of a metadata
	 *
	 * @param key the unique id representing the metadata
	 * @param attribute the name of the metadata to add (e.g. license)
	 * @param value the value to add to the metadata
	 * @param escapeValue escape the XML content of the value
	 *
	 * @return the XML fragment to add to the service output
	 */
	public final static String add(final String key, final String attribute, final String value, final boolean escapeValue) {
		return action("add", key, attribute, value, escapeValue);
	}

	/**
	 * Clear the value of a metadata
	 *
	 * @param key the unique id representing the metadata
	 * @param attribute the name of the metadata attribute to clear (e.g. license)
	 *
	 * @return the XML fragment to add to the service output
	 */
	public final static String clear(final String key, final String attribute) {
		// Clear sends an empty value, so there is nothing to escape.
		return action("clear", key, attribute, "", false);
	}

	private static String action(final String action, final String key, final String attribute, final String value, final boolean escapeValue) {
		// Example: add("k", "license", "v") gives <ef:metadata action='add' key='k'
		// attribute='license'>v</ef:metadata>.
		final StringBuilder ret = new StringBuilder("<ef:metadata ");
		// The action is not encoded; only the literals "add" and "clear" reach it.
		ret.append("action='").append(action).append("' ");
		ret.append("key='").append(Encode.forXmlAttribute(key)).append("' ");
		ret.append("attribute='").append(Encode.forXmlAttribute(attribute)).append("'");
		ret.append(">");
		// When escapeValue is false the value is inserted verbatim, so it must already be
		// well-formed XML content.
		ret.append(escapeValue ? Encode.forXmlContent(value) : value);
		ret.append("</ef:metadata>");
		return ret.toString();
	}

}
