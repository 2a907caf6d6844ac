/*
 * Selects ACL ids from a DOM document by evaluating an XPath expression and keeping the id
 * attribute of each matched element whose tag name is ef:acl. Prefixes in the expression are
 * resolved through the RaldaNor namespace context built in the constructor. A pattern that
 * Utils.isVoid rejects yields an immutable empty list. An expression that fails to evaluate yields
 * an empty mutable list; neither case throws.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.RaldaNorNamespaceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPathSelector used to select the ids of ef:acl elements through an XPath expression.
 */
public class XPathSelector extends ACLSelector {

    /**
     * Required; the constructor rejects null, so evaluation always has a document to run against.
     */
    private final Document document;
    private final XPathFactory xpathFactory;
    private final NamespaceContext namespaceContext;

    protected XPathSelector( Document document ) {
        if( document == null ) {
            throw new IllegalArgumentException( "Null document" ); //$NON-NLS-1$
        }

        this.document = document;
        // The factory is created once, and a new XPath object is made from it for each evaluation.
        this.xpathFactory = XPathFactory.newInstance();
        this.namespaceContext = new RaldaNorNamespaceContext( getLog() );
    }

    @Override
    protected List<String> select( String pattern ) {

        List<String> result;
        if( Utils.isVoid( pattern ) ) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<String>();
            final NodeList nodeList = evaluatePattern( pattern );

            if( nodeList != null ) {
                final int length = nodeList.getLength();

                getLog().debug( "selected nodes (" + length + ")" ); //$NON-NLS-1$ //$NON-NLS-2$

                for( int i = 0; i < length; ++i ) {
                    final Node node = nodeList.item( i );
                    // Text, attribute and other non-element nodes in the result are skipped
                    // without logging.
                    if( node.getNodeType() == Node.ELEMENT_NODE ) {
                        final Element e = (Element) node;

                        /*
                         * Only ef:acl elements are added!!!
                         */
                        if( e.getTagName().equals( "ef:acl" ) ) { //$NON-NLS-1$
                            // The tag name is compared literally, prefix included, so an acl
                            // element written with another prefix is skipped; per DOM, a matching
                            // element without an id attribute contributes an empty string.
                            result.add( e.getAttribute( "id" ) ); //$NON-NLS-1$
                            if( getLog().isDebugEnabled() ) {
                                getLog().debug( "added id (" + e.getAttribute( "id" ) + ")" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                        } else if( getLog().isDebugEnabled() ) {
                            getLog().debug( "Element (" + e + ") is not an ef:acl" ); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
        }

        return result;
    }

    private NodeList evaluatePattern( String pattern ) {
        final XPath xpath = xpathFactory.newXPath();
        xpath.setNamespaceContext( namespaceContext );
        NodeList nodeList = null;
        try {
            nodeList = (NodeList) xpath.evaluate( pattern, document, XPathConstants.NODESET );
        } catch( final XPathExpressionException xpee ) {
            getLog().error( "Error selecting pattern (" + pattern + ")", xpee ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return nodeList;
    }

    @Override
    public String toString() {
        return "XPathSelector"; //$NON-NLS-1$
    }

}
