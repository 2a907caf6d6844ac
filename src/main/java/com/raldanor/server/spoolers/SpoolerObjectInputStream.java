package com.raldanor.server.spoolers;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.ClassLoaderObjectInputStream;

/**
 * Reads a spooler repository file, resolving the saved classes with the context class loader first (the
 * webapp's one), then as a plain {@link java.io.ObjectInputStream} does.
 */
public class SpoolerObjectInputStream extends ClassLoaderObjectInputStream {

	public SpoolerObjectInputStream(InputStream in) throws IOException {
		// The loader is the context loader of the thread that constructs the stream, not of the
		// thread that later reads.
		super(Thread.currentThread().getContextClassLoader(), in);
	}
}
