package com.raldanor.common.utils;

import java.util.regex.Pattern;

/**
 * This class provides a utility to deal with Regular Expression.
 */
public class RegexpUtil {
	/**
	 * Static helpers only; never instantiated.
	 */
	private RegexpUtil() {
	}

	public static final int MATCH_DEFAULT = 0;
	/**
	 * These are this class's own option bits, not java.util.regex.Pattern constants.
	 * getCompilerOptions maps them to Pattern flags, so a Pattern flag passed here has no effect.
	 */
	public static final int MATCH_CASE_INSENSITIVE = 256;
	public static final int MATCH_MULTILINE = 4096;
	public static final int MATCH_SINGLELINE = 65536;

	/**
	 * Tests if the given input matches with the regular expression.
	 *
	 * @param pattern
	 *            the regular expression
	 * @param text
	 *            the input text to be tested
	 * @param options
	 *            match options
	 * @return true if the input matches the regular expression, false otherwise.
	 *         false is returned also in case of null values or void arguments.
	 */
	public static boolean matchRegexp(String pattern, String text, int options) {
		boolean matched = false;

		if ((!Utils.isVoid(pattern)) && (!Utils.isVoid(text))) {
			Pattern p = getCompiledPattern(pattern, options);
			// matches() needs the whole text to match, not just a substring.
			matched = p.matcher(text).matches();
		}
		return matched;
	}

	private static Pattern getCompiledPattern(String pattern, int options) {
		return Pattern.compile(pattern, getCompilerOptions(options));
	}

	private static int getCompilerOptions(int options) {
		// UNIX_LINES is always set, so only '\n' ends a line for '.', '^' and '$'.
		int cOptions = Pattern.UNIX_LINES;
		if (hasFlag(options, MATCH_CASE_INSENSITIVE)) {
			cOptions |= Pattern.CASE_INSENSITIVE;
		}
		if (hasFlag(options, MATCH_MULTILINE)) {
			cOptions |= Pattern.MULTILINE;
		}
		if (hasFlag(options, MATCH_SINGLELINE)) {
			cOptions |= Pattern.DOTALL;
		}
		return cOptions;
	}

	private static final boolean hasFlag(int options, int flag) {
		return (options & flag) > 0;
	}

}
