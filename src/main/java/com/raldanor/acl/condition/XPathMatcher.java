/*
 * Evaluates the expanded key as an XPath expression against the current context's DOM, resolving
 * prefixes through the namespace context, and returns the string result.
 */
package com.raldanor.acl.condition;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.RaldaNorNamespaceContext;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

class XPathMatcher extends AbstractStringMatcher {

    /**
     * Kept per matcher; getValue makes a new XPath object from it on each call and gives it the
     * namespace context.
     */
    private final XPathFactory factory = XPathFactory.newInstance();

    private final NamespaceContext namespaceContext = new RaldaNorNamespaceContext(getLog());

    @Override
    public String getValue(final String key) {
        String value = null;
        final Document document = ContextUtils.getContext().getDom();
        if (document != null) {
            final XPath xpath = factory.newXPath();
            xpath.setNamespaceContext(namespaceContext);
            try {
                // Under XPath string conversion, an expression that selects no node yields an
                // empty string rather than null, so it matches only a configured empty value.
                value = xpath.evaluate(Utils.expand(key, getCurrentProperties()), document);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("XPath gevaluated to '%s'", value));
                }
            }
            catch (final XPathExpressionException xpee) {
                // A bad expression is logged and leaves value null, so evaluate returns false
                // instead of failing.
                getLog().error("couldn't evaluate expression", xpee);
            }
        }
        else {
            // Without a DOM the value stays null and the condition is false.
            getLog().warn("no DOM found");
        }
        return value;
    }

    @Override
    public StringMatcher copy() {
        return new XPathMatcher();
    }

    @Override
    @SuppressWarnings("boxing")
	protected String description() {
        return "XPathMatcher";
    }

}
