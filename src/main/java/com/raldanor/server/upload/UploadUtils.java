package com.raldanor.server.upload;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.servlet.http.HttpServletResponse;

import org.owasp.encoder.Encode;

/**
 * This class contains a set of constants and utility methods used within Multi
 * File Upload components.
 */
public final class UploadUtils {

	static final String MFU_NS = "http://www.raldanor.com/2010/MFU";
	static final String RESULT_TAG = "mfu:result";
	
	private static final String ERROR_XML = "<mfu:error xmlns:mfu='%s'><mfu:title>%s</mfu:title><mfu:message>%s</mfu:message></mfu:error>";
	private static final String RESULT_XML = "<mfu:result xmlns:mfu='%s'>%s</mfu:result>";
		private static final String UPLOAD_FILE_SIZE_LIMIT_PARAM = "ef.upload.file.size.limit";

	
	/**
	 * 4 * 1024^3 = 4,294,967,296 bytes. The L suffixes keep the product in long; as an int it
	 * would overflow to 0.
	 */
	private static final long DEFAULT_UPLOAD_FILE_SIZE_LIMIT = 4L * (1024L * 1024L * 1024L); // 4GB

	
	private UploadUtils() {
	}

	/**
	 * retrieves the cache directory loading its property from the configuration
	 * 
	 * @return the cache directory
	 */
	static String getCacheDirectory() {
		return Utils.expand(Utils.getProperty("mfu.cache.directory"));
	}

	/**
	 * verify if the cache is configured
	 * 
	 * @return true if cache is configured.
	 */
	static boolean isCaching() {
		return !Utils.isVoid(getCacheDirectory());
	}

	/**
	 * retrieves caching mode depending on cache directory
	 * 
	 * @return hash if cache directory is defined, none otherwise
	 */
	static UploadSessionParams.Caching getCachingIndex() {
		return isCaching() //
				? UploadSessionParams.Caching.hash
				: UploadSessionParams.Caching.none;
	}

	static String createError(String title, String message) {
		return String.format(ERROR_XML, //
				MFU_NS, //
				Encode.forXmlContent(title), //
				Encode.forXmlContent(message) //
		);
	}

	/**
	 * Unlike createError, xmlContent is inserted without escaping, so it must already be
	 * well-formed XML.
	 */
	static String createResult(String xmlContent) {
		return String.format(RESULT_XML,//
				MFU_NS, //
				xmlContent);
	}

	static void writeResponse(HttpServletResponse resp, int statusCode,
			String message) throws IOException {
		// A void message is sent as text/plain, anything else as XML.
		final String contentType = (Utils.isVoid(message)) ? "text/plain"
				: "text/xml";
		writeResponse(resp, statusCode, contentType, message);
	}

	static void writeResponse(HttpServletResponse resp, int statusCode)
			throws IOException {
		// The empty body is still printed, so the response carries just a line separator.
		writeResponse(resp, statusCode, "");
	}

	static void writeResponse(HttpServletResponse resp, int statusCode,
			String contentType, String message) throws IOException {
		resp.setStatus(statusCode);
		resp.setContentType(contentType);
		if (message != null) {
			PrintWriter writer = resp.getWriter();
			writer.println(message);
			writer.flush();
		}
	}

	static void writeAccessDenied(HttpServletResponse resp) throws IOException {
		writeResponse(
				resp, //
				HttpServletResponse.SC_FORBIDDEN, //
				createError("Access Denied", "You do not own storage area") //
		);
	}

	/**
	 * Examples relative to directory: "a/b" passes. "", "/x", "../x" and "a/../b" fail, the last
	 * because normalizing changes it even though it stays inside. Unparsable path strings also
	 * give false.
	 */
	static boolean isValidSubpath(File directory, String subpath) {
	  // the subpath must name an entry strictly below the directory,
	  // without absolute, "." or ".." components
	  try {
	    final Path base = directory.toPath().normalize();
	    final Path resolved = base.resolve(subpath);
	    final Path normalized = resolved.normalize();
	    return normalized.startsWith(base) //
	        && !normalized.equals(base) //
	        && normalized.equals(resolved);
	  } catch (InvalidPathException e) {
	    return false;
	  }
	}

	/**
	 * Deletes empty directories from the subpath, or from its parent when the subpath is not a
	 * directory, upward. It stops at the first non-empty directory or file, and dir itself is
	 * never deleted. The subpath has no "." or ".." components, so walking up the parent chain
	 * reaches a File equal to dir.
	 */
	static void deleteEmptySubtree(final File dir, final String file) {
		if (dir == null || Utils.isVoid(file) || !isValidSubpath(dir, file)) {
			// file is an invalid subpath
			return;
		}

		final File subpath = new File(dir, file);
		boolean stopTraversal = false;
		File next = (subpath.isDirectory()) //
		? subpath //
				: subpath.getParentFile();
		try {
			// A path that no longer exists is neither a directory nor a file, so the walk just
			// moves on to its parent.
			while (next != null && !dir.equals(next) && !stopTraversal) {
				if (next.isDirectory()) {
					if (isEmptyDir(next)) {
						Files.deleteIfExists(next.toPath());
					} else {
						stopTraversal = true;
					}
				} else if (next.isFile()) {
					stopTraversal = true;
				}

				next = next.getParentFile();
			}
		} catch (IOException e) {
			getLog().error(
					String.format("Error deleting empty directory (%s)",
							next.getAbsolutePath()), e);
		}
	}

	/**
	 * Reads at most one entry. It throws if the path cannot be listed, for example when it is not
	 * a directory.
	 */
	static boolean isEmptyDir(File path) throws IOException {
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(path
				.toPath())) {
			return !dirStream.iterator().hasNext();
		}
	}

	private static Log getLog() {
		return LogFactory.getLog(UploadUtils.class);
	}
	
	/**
	 * Check if uploadSize is equal or lower than the configured 
	 * upload size limit otherwise throw an exception
	 */
	public static void checkUploadSizeLimit(Long uploadSize) throws IOException {
		Long uploadFileSizeLimit = getUploadFileSizeLimit();
		// A null size fails on unboxing with NullPointerException. A size equal to the limit
		// passes.
		if (uploadSize > uploadFileSizeLimit) {
			throw new IOException(String.format("Upload size of (%d) bytes exceeds the set limit %s=%d", uploadSize, UPLOAD_FILE_SIZE_LIMIT_PARAM, uploadFileSizeLimit));
		}
	}

	/**
	 * retrieve configured upload size limit or defaults to
	 * {@link #DEFAULT_UPLOAD_FILE_SIZE_LIMIT} value
	 */
	private static Long getUploadFileSizeLimit() {
		Long uploadFileSizeLimit = null;
		try {
			// A missing property also lands in the catch, since Long.valueOf(null) throws
			// NumberFormatException. The property is re-read on every call.
			uploadFileSizeLimit = Long.valueOf(Utils.getProperty(UPLOAD_FILE_SIZE_LIMIT_PARAM));
		} catch (Exception exc) {
			getLog().warn(String.format("Invalid value for configuration parameter (%s). It must be a number. Using default value.", UPLOAD_FILE_SIZE_LIMIT_PARAM));
			uploadFileSizeLimit = DEFAULT_UPLOAD_FILE_SIZE_LIMIT;
		}
		return uploadFileSizeLimit;
	}

}
