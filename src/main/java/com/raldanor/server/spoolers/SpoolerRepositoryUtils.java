package com.raldanor.server.spoolers;

import com.raldanor.common.io.DirectoryScanner;

/**
 * Helpers for the spooler repository directory.
 */
public final class SpoolerRepositoryUtils {

	/** Suffix of the spooler directories, and so of their repository files */
	private static final String SPOOLER_SUFFIX = ".ef";

	/**
	 * Static helpers only, so no instances.
	 */
	private SpoolerRepositoryUtils() {
	}

	/**
	 * @return a scanner of the repository files (named after the spooler directories, <code>*.ef</code>) in a
	 *         directory tree
	 */
	public static DirectoryScanner createDirectoryScanner() {
		// isFile leaves out the spooler directories, which carry the same suffix, so only the
		// repository files match.
		return new DirectoryScanner(file -> file.isFile() && file.getName().endsWith(SPOOLER_SUFFIX));
	}
}
