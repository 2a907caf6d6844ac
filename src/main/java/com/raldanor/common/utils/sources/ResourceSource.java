package com.raldanor.common.utils.sources;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Source backed by a URL, given directly or resolved from a string by getResource.
 */
public class ResourceSource extends AbstractSource {

	private final URL itsResource;

	public ResourceSource(final URL resource) throws SourceCreateException {
		if (resource == null) {
			throw new IllegalArgumentException("URL resource is null");
		}
		itsResource = resource;

		try {
			// Opening and closing the stream makes an unreachable URL fail here as
			// SourceCreateException rather than on first read.
			final URLConnection conn = itsResource.openConnection();
			conn.getInputStream().close();
			setLastModified(conn.getLastModified());
		} catch (IOException ioe) {
			throw new SourceCreateException(
					"Unable to open I/O connection to URL (" + itsResource + ")",
					ioe);
		}
	}

	public ResourceSource(final String resource) throws SourceCreateException {
		this(getResource(resource));
	}

	@Override
	public String toString() {
		return "ResourceSource[" + itsResource + "]";
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return itsResource.openStream();
	}

    /**
     * Opens a new connection on every call. If opening fails, lastModified() is returned instead.
     * URLConnection reports 0 when the time is unknown.
     */
    @Override
	protected long getCurrentModified() {
		URLConnection conn = null;

    	Long lastModified = null;
		try {
			conn = itsResource.openConnection();
			lastModified = conn.getLastModified();
		} catch (IOException e) {
			// noop
		} finally {
			if (conn != null) {
				try {
					// Getting the stream to close it can itself open the connection, so any
					// failure here is ignored.
					conn.getInputStream().close();
				} catch (Exception ex) {
					// noop
				}
			}
		}

        return (lastModified != null) ? lastModified : lastModified();
	}

	/**
	 * @return The current thread context class loader, or if non set the class
	 *         loader for this class.
	 */
	protected static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ResourceSource.class.getClassLoader();
		}
		return loader;
	}

	/**
	 * Get the {@link URL} for a resource, looked up with the class loader
	 * returned by {@link #getClassLoader()}.
	 *
	 * @param r
	 *            The input Resource, never null. Can be a {@link URL}, or a
	 *            classpath path, such as "a/b/c.d"
	 * @return The {@link URL} representing the Resource, never null.
	 * @throws SourceCreateException
	 *             If the URL is not valid, or cannot be found either as a URL
	 *             or a classpath Resource.
	 */
	protected static URL getResource(final String r)
			throws SourceCreateException {
		if (r == null) {
			throw new IllegalArgumentException("Input Resource is null");
		}
		URL res = null;

		// Case 1: the input parameter is a URL
		if (r.indexOf(':') > 0) {
			try {
				res = new URL(r);
				// If no exceptions are thrown, then we encountered a valid URL.
				return res;
			} catch (MalformedURLException ignored) {
				// noop
			}
		}

		// Case 2: the input parameter is a valid "classpath" Resource
		res = getClassLoader().getResource(r);
		if (res != null) {
			return res;
		}

		// Case 3: last attempt to interpret the input parameter as a URL.
		try {
			// Reached only when the classpath lookup found nothing. A parse failure becomes the
			// cause of the SourceCreateException.
			res = new URL(r);
		} catch (MalformedURLException e) {
			throw new SourceCreateException("The resource (" + r + ") is not a valid URL or classpath resource", e);
		}

		return res;
	}

    @Override
    protected String resourceName() {
        return itsResource.toExternalForm();
    }

}
