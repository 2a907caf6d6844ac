/*
 * Resolves XML entities in two steps: a wrapped EntityResolver2, by default an ExpandResolver
 * behind a ResolverAdapter, answers first. Then, when a public identifier is given, a classpath
 * resolver is asked with the possibly rewritten system identifier, and its answer replaces the
 * first one if it gives one. No external subset is ever supplied.
 */
package com.raldanor.common.utils.xml;

import java.io.IOException;

import com.raldanor.xml.ResolverAdapter;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class JAXPEntityResolver implements EntityResolver2 {

	private final EntityResolver classpathResolver = new ClasspathEntityResolver();
	private final EntityResolver2 expandResolver;


	public JAXPEntityResolver(String efRoot, String efDataRoot) {
		this(new ResolverAdapter(new ExpandResolver(efRoot, efDataRoot)));
	}


	public JAXPEntityResolver(EntityResolver2 expandResolver) {

		this.expandResolver = expandResolver;
	}


	/**
	 * Always return null: no external subset is supplied.
	 * Cfr. EntityResolver2 documentation for details.
	 */
	@Override
	public InputSource getExternalSubset(String name, String baseURI)
	{ return null; }

	@Override
	public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
	throws SAXException, IOException {

		InputSource source = expandResolver.resolveEntity(name, publicId, baseURI, systemId);
		// The classpath step gets the system id chosen by the first resolver, not the one passed
		// in.
		if (source != null)
			systemId = source.getSystemId();

		if (publicId != null) {
			InputSource classpathSource = classpathResolver().resolveEntity(publicId, systemId);
			if (classpathSource != null)
				source = classpathSource;
		}

		return source;
	}

	private EntityResolver classpathResolver(){ return classpathResolver; }

	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	throws SAXException, IOException {
		// The two-argument SAX call has no entity name or base URI, so both are passed on as null.
		return resolveEntity(null, publicId, null, systemId);
	}

}
