/*
 * Parses XML into DOM documents through a JAXP DocumentBuilderFactory set up once in the
 * constructor: namespace aware, XInclude aware, non-validating, with entity references not
 * expanded. Each parse builds a fresh DocumentBuilder, attaches the shared error handler and the
 * current entity resolver, rewrites the source's system id through XMLUtils.resolveSystemId, and
 * then parses. The shorter constructors all lead to the three-argument one, which by default gets
 * a JAXPEntityResolver over the roots from Utils and a DefaultErrorLogger.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

public class JAXPParser implements DocParser {

	private final DocumentBuilderFactory factory;
	private final ErrorHandler errorHandler;

	private EntityResolver2 entityResolver;


	public JAXPParser() {
		this(
			Utils.getEfRoot(),
			Utils.getEfDataRoot()
		);
	}


	public JAXPParser(String efRoot, String efDataRoot) {
		this(new JAXPEntityResolver(efRoot, efDataRoot));
	}


	public JAXPParser(EntityResolver2 entityResolver) {
		this(entityResolver, DocumentBuilderFactory.newInstance(), new DefaultErrorLogger()); 
	}


	public JAXPParser(EntityResolver2 entityResolver,  DocumentBuilderFactory factory, ErrorHandler errorHandler) {

		this.entityResolver = entityResolver;
		// The factory passed in is reconfigured in place, so any other code sharing it also sees
		// these settings.
		this.factory = factory;
		this.errorHandler = errorHandler;

		// configuration of the document builder
		factory.setExpandEntityReferences(false);
		factory.setNamespaceAware(true);
		factory.setXIncludeAware(true);
		factory.setValidating(false);
	}


	/**
	 * Set the entityResolver which will be used in subsequent parser calls.
	 */
	@Override
	public void setEntityResolver(EntityResolver2 resolver) {

		this.entityResolver = resolver;
	}


	/**
	 * Return the currently registered entityResolver.
	 */
	@Override
	public EntityResolver2 getEntityResolver() {

		return entityResolver;
	}


	@Override
	public Document parse(InputSource source) throws SAXException, IOException {

		if (source == null) {
			throw new IllegalArgumentException("Null InputSource");
		}

		try {

			// Because a new builder is made for each call, a resolver swapped in through
			// setEntityResolver takes effect from the next parse on.
			DocumentBuilder builder = factory.newDocumentBuilder();

			builder.setErrorHandler(errorHandler);
			builder.setEntityResolver(entityResolver);

			String systemId = resolveSystemId(source.getSystemId());
			// A null result keeps the caller's original system id.
			if (systemId != null) {
				source.setSystemId(systemId);
			}

			return builder.parse(source);

		} catch (ParserConfigurationException pce) {
			getLog().error("Unable to create document", pce);
			throw new SAXException("Unable to create document", pce);
		}
	}


	private String resolveSystemId(final String systemId) {
		return XMLUtils.resolveSystemId(systemId);
	}


	@Override
	public Document newDocument() {

		try {

			return factory.newDocumentBuilder()
					.newDocument();

		} catch (ParserConfigurationException pce) {

			getLog().error("Unable to create empty document", pce);

			// Callers get null rather than an exception when the builder cannot be configured.
			return null;
		}
	}


	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

}
