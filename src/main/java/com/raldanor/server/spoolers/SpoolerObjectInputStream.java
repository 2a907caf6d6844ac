package com.raldanor.server.spoolers;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a spooler repository file, resolving the saved classes with the context class loader first (the
 * webapp's one), then as a plain {@link ObjectInputStream} does.
 */
public class SpoolerObjectInputStream extends ObjectInputStream {

	public SpoolerObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException e) {
				// fall back to the default resolution
			}
		}
		return super.resolveClass(desc);
	}
}
