package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolves stylesheet hrefs and refuses anything outside the data, WEBAPP, lib and plugins folders
 * by returning an empty StreamSource rather than null, so the processor cannot fall back to its
 * own resolution.
 */
public class ExpandResolver implements URIResolver {

	private static final String       HTTP_PROTOCOL     = "http";
	private static final String       FILE_PROTOCOL     = "file";
	private static final String       JNDI_PROTOCOL     = "jndi";
	private static final String       SDFTREE_PROTOCOL  = "sdftree";

	/**
	 * The scheme needs two or more characters followed by a letter, digit or '/', so "C:/x" or
	 * "C:\x" is not treated as a protocol while "file:/x" is.
	 */
	private static final Pattern PROTOCOL_REGEX = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:[A-Za-z0-9/]");

	/**
	 * Prefixes compared with a case-sensitive startsWith on the href.
	 */
	private static final List<String> NO_WARN_LIST =
		Collections.unmodifiableList(
			Arrays.asList(
				"http://java.sun.com/"
			)
		);

	private final Path efRootPath;
	private final Path efRootWebPath;
	private final Path efRootLibPath;
	private final Path efRootPluginsPath;
	private final Path efRootDataPath;


	public ExpandResolver() {
		this(
			Utils.getEfRoot(),
			Utils.getEfDataRoot()
		);
	}


	public ExpandResolver(String efRoot, String efDataRoot) {

		// These roots are compared element by element with toRealPath results, so they only match
		// if given as absolute paths in that same form.
		efRootPath = Paths.get(efRoot);
		efRootWebPath = Paths.get(efRoot + "/WEBAPP/");
		efRootLibPath = Paths.get(efRoot + "/lib/");
		efRootPluginsPath = Paths.get(efRoot + "/plugins/");

		efRootDataPath  = Paths.get(efDataRoot);
	}


	private Log getLog() {
		return LogFactory.getLog(getClass());
	}


	/**
	 * Builds the base URL. If base has no protocol (no ':'), it is turned into a file:// URL when it
	 * starts with '/', otherwise into an http:// URL.
	 * 
	 * @param base a URL or a path without protocol.
	 * @return the base URL.
	 * @throws MalformedURLException if base is not a well formed URL.
	 */
	private URL getBaseURL(String base) throws MalformedURLException {

		assert base != null;

		String newBase = base;

		// A non-empty base is required: charAt(0) fails on "", which resolve prevents by replacing
		// it with "/".
		if (base.indexOf(":") < 0) {

			if (base.charAt(0) == '/') {
				newBase = "file://" + base;
			} else {
				newBase = "http://" + base;
			}
		}

		return new URL(newBase);
	}


	private static boolean hasProtocol(String string) {

		return PROTOCOL_REGEX.matcher(string).find();
	}


	/**
	 * Any other protocol, http included, is never valid; only the path part is checked against the
	 * allowed folders.
	 */
	private boolean isValidLocation(URL url) {

		boolean result = false;

		// File URL, SDF tree URL or JNDI URL.
		if (FILE_PROTOCOL.equalsIgnoreCase(url.getProtocol()) ||
		    SDFTREE_PROTOCOL.equalsIgnoreCase(url.getProtocol()) ||
		    JNDI_PROTOCOL.equalsIgnoreCase(url.getProtocol())        ) {

			try {
				result = isValidPath(new File(url.toURI().getPath()).getAbsolutePath());
			} catch (URISyntaxException urise) {
				getLog().warn(String.format("Cannot convert URL (%s) to URI: %s", url, urise.getMessage()));
			}
		}

		return result;
	}


	private boolean isValidPath(String stringPath) {

		boolean result = false;

		// If the path is not void, neither null, ...
		if (!Utils.isVoid(stringPath)) {

			// ... and the real path exists, ...
			try {
				// toRealPath makes the path absolute and drops "." and "..", so "data/../conf"
				// cannot pass the prefix tests; a missing file throws IOException and is refused.
				Path path = Paths.get(stringPath).toRealPath(LinkOption.NOFOLLOW_LINKS);

				// ... checks whether it stands inside the data folder, the WEBAPP folder, the lib folder
				// or a plugin's folder different from "conf".
				if (path.startsWith(efRootDataPath)) {

					result = true;

				} else if (path.startsWith(efRootWebPath)) {

					result = true;

				} else if (path.startsWith(efRootLibPath)) {

					result = true;

				} else if (path.startsWith(efRootPluginsPath)) {

					// With efRoot "/ef" (1 name), "/ef/plugins/p1/conf/x.xml" has "conf" at index
					// 3 = 1 + 2 and is refused; "/ef/plugins/p1" alone has only 3 names and is
					// refused too.
					int confIndex = efRootPath.getNameCount() + 2;

					// Allowed only below "/efPath/plugins/$pluginId/" and outside its "conf" folder.
					if (confIndex < path.getNameCount() && !"conf".equals(path.getName(confIndex).toString())) {

						result = true;
					}
				}

			} catch (IOException e) {

				getLog().warn(String.format("Cannot locate path (%s)", stringPath));
			}
		}

		return result;
	}


	/**
	 * The resolve method calculates the absolute source URL starting from the href and the base URLs
	 * supplied. It performs basic URL validation, denying access to anything outside the data, WEBAPP,
	 * lib and plugins folders, and to the plugins' "conf" folders.
	 * 
	 * @param href the href URL, possibly containing EF environment variables to expand.
	 * @param base the base URL from which the href URL is sourced.
	 * @return the Source object which contains the absolute system URL for the href and the base URLs,
	 *         or an empty Source if the resource is not allowed.
	 * @throws TransformerException if the URL formed from base and href is not a well formed URL.
	 */
	@Override
	public Source resolve(String href, String base) throws TransformerException {

		if (getLog().isDebugEnabled()) {
			getLog().debug("href (" + href + "), base (" + base + ")");
		}

		// If the href is null, exit.
		if (href == null) {
			// A null Source tells the processor to use its default resolution.
			return null;
		}

		// Expand the href in case it contains EF environment variables
		String expandedHref = Utils.expand(href);

		if ((!href.equals(expandedHref)) && (getLog().isDebugEnabled())) {

			getLog().debug("href expanded to (" + expandedHref + ")");
		}

		// We continue the execution using the fully expanded href from now on.
		href = expandedHref;


		// If the base is null or empty, set it to "/", i.e., we refer to the root of the filesystem.
		if (base == null || base.length() == 0) {
			base = "/";
		}


		// Try to reconstruct the baseURL from the supplied base path.
		URL baseURL = null;

		try {
			baseURL = getBaseURL(base);
		} catch (MalformedURLException mfue) {
			throw new TransformerException("base (" + base + ") is not a well formed URL", mfue);
		}


		String systemID = null;


		// If href is empty, the systemID is simply the baseURL.
		if (href.length() == 0) {

			// If the URL is allowed, use it without performing further analyses.
			if (isValidLocation(baseURL)) {

				systemID = baseURL.toExternalForm();
			} else {

				getLog().warn(String.format("Resource, base (%s) href (%s), is not allowed", base, href));
				// An empty Source, not null, so the processor does not load the href by itself.
				return new StreamSource();
			}

		} else if (hasProtocol(href)) { // The href starts with some protocol declaration.

			// URIs in the no-warn list are discarded, logging only at INFO level.
			if (isNoWarnExternalUri(href,base)) {
				return new StreamSource(); // Gracefully return an empty stream.
			}

			try {
				// An href with a protocol is absolute, so the URL equals the href and the href is
				// used verbatim.
				URL url = new URL(baseURL, href);

				if (isValidLocation(url)) {
					systemID = href;
				} else {
					getLog().warn(String.format("Resource, base (%s) href (%s) url (%s), is not allowed", base, href, url));
					return new StreamSource(); // Gracefully return an empty stream.
				}

			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", base, href), mfue);
			}

		} else if (href.charAt(0) == '/') { // Absolute path.

			try {
				// Resolved against baseURL only for the check; with an http base the result is
				// http and refused.
				URL url = new URL(baseURL, href);

				if (isValidLocation(url)) {
					systemID = "file:" + href;
					if (getLog().isDebugEnabled()) {
						getLog().debug("href is absolute on UNIX, systemID (" + systemID + ")");
					}
				} else {
					getLog().warn(String.format("Resource, base (%s) href (%s) url (%s), is not allowed", base, href, url));
					return new StreamSource(); // Gracefully return an empty stream.
				}

			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", base, href), mfue);
			}


		} else if (!FILE_PROTOCOL.equalsIgnoreCase(baseURL.getProtocol())) {

			try {
				URL url = new URL(baseURL, href);

				if (isValidLocation(url)) {
					systemID = url.toExternalForm();
					if (getLog().isDebugEnabled()) {
						getLog().debug(
								String.format("href is relative URL (%s), systemID (%s)", url, systemID)
								);
					}
				} else {
					getLog().warn(String.format("Resource, base (%s) href (%s) url (%s), is not allowed", base, href, url));
					return new StreamSource(); // Gracefully return an empty stream.
				}

			} catch (MalformedURLException mfue) {
				throw new TransformerException(String.format("Malformed URL with base (%s) and href (%s)", base, href), mfue);
			}

		} else { // Base is a file.

			// If base starts with "file:", chop it off.
			if (base.startsWith("file:")) {
				base = base.substring("file:".length());
			}

			File baseTemp = new File(base);

			// Absolutization: if baseTemp is not an absolute path, make it absolute by
			// appending it to the current working directory.

			baseTemp = baseTemp.getAbsoluteFile();

			if (getLog().isDebugEnabled()) {
				getLog().debug("baseTemp (" + baseTemp.getAbsolutePath() + ") after absolutization");
			}

			// Calculates the "base directory" out of the base. If baseTemp is not a directory, then there
			// is a filename appended as last component of its path so we calculate the base directory by
			// cutting-off the filename (ie the part of the path after the last separator).
			if (!baseTemp.isDirectory()) {

				base = baseTemp.getAbsolutePath();
				base = base.substring(0, base.lastIndexOf(File.separator) + 1);

				if (getLog().isDebugEnabled()) {
					getLog().debug("base (" + base + ") after calculating basedir");
				}
			}

			File temp = new File(base, href);

			if (getLog().isDebugEnabled()) {
				getLog().debug("real File (" + temp.getAbsolutePath() + ")");
			}

			String path = temp.getAbsolutePath();

			// The path may still contain "..": isValidPath normalises it before the folder checks.
			if (isValidPath(path)) {

				systemID = FILE_PROTOCOL + ":" + path;

				if (getLog().isDebugEnabled()) {
					getLog().debug(String.format("href is relative file (%s), systemID (%s)", path, systemID));
				}

			} else {

				getLog().warn(String.format("File-system resource, base (%s) href (%s), is not allowed", base, href));
				return new StreamSource(); // Gracefully return an empty stream.
			}
		}


		if (getLog().isDebugEnabled()) {
			getLog().debug("returning systemID (" + systemID + ")");
		}

		return new StreamSource(systemID);
	}


	/**
	 * Checks whether the external URI starts with one of the URIs in the no-warn list; in that case
	 * the resource is discarded, logging only at INFO level in order to avoid flooding the logs.
	 * 
	 * @param href the href URL
	 * @param base the base URL
	 * @return true if the href is in the no-warn list
	 */
	private boolean isNoWarnExternalUri(String href, String base) {

		for (String greyHref : NO_WARN_LIST) {

			if (href.startsWith(greyHref)) {

				getLog().info(
					String.format("HTTP external resource, base (%s) href (%s), discarded", base, href)
				);

				return true;
			}
		}

		return false;
	}

}
