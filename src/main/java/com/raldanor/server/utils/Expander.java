/*
 * Replaces each ${name} in a string with the value the PropertySource returns for that name, using
 * an empty string when it returns null, so "a${x}b" with x unset gives "ab"; null input returns
 * null.
 */
package com.raldanor.server.utils;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Expander implements Serializable {

	private static final long serialVersionUID = -2229337918353092460L;
	
	private static final int MAX_DEPTH = 10;
	private final Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}");
	private int depth = 0;
	
	
	public String expand(final String s, final PropertySource propertySource ) {
		if (s == null) {
			return null;
		}
		
		final StringBuffer sb = new StringBuffer();
		final Matcher matcher = pattern.matcher(s);
		while (matcher.find()) {
			final String variableName = matcher.group(1);
			String value = null;
			
			// The depth counter lives on this instance, so if a source's lookup expands through
			// this same Expander, lookups beyond ten nested levels return empty values.
			if (depth++ < MAX_DEPTH) {
				value = propertySource.getProperty(variableName);
			}

			depth--;
			
			if (value == null) {
				value = "";
			}

			// quoteReplacement keeps any $ or \ in the value literal.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
				
		return sb.toString();
	}
}
