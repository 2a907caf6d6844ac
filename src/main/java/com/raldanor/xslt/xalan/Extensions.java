package com.raldanor.xslt.xalan;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemTemplateElement;

/**
 * Provides access to the ACL instructions via a Xalan extension element for the UI layer.<br> 
 * 
 * The 'acl' extension element must contain either an ef:apply-acl or an
 * ef:choose-acl child tag:
 * <pre>
    &lt;ef:apply-acl select="..." selectorType="xpath" priority="...">
       ...(executeChildTemplates)...
    &lt;/ef:apply-acl> 
    
    &lt;ef:choose-acl>
       &lt;ef:when-acl select="..." selectorType="xpath" priority="...">
             ... (executeChildTemplates)...
       &lt;/ef:when-acl> 
       &lt;ef:when-acl select="..." selectorType="xpath" priority="...">
             ... (executeChildTemplates)...
       &lt;/ef:when-acl>
    &lt;/ef:choose-acl>
 * </pre> 
 * 
 */
public class Extensions {
    /**
     * One bridge is shared by all instances. It holds no per-call state and reads everything from
     * the context and call it is given.
     */
    private static final AclBridge bridge = new AclBridge();
    
    public void acl(XSLProcessorContext context, ElemExtensionCall call) throws TransformerException {
        ElemTemplateElement template = call.getFirstChildElem();

        if (template != null) {
            // Tag names are compared literally, including the "ef:" prefix. A different prefix
            // bound to the same namespace is rejected.
            final String tagName = template.getTagName();

            getLog().debug("handling tag (" + tagName + ")");

            if (tagName.equals("ef:choose-acl")) {
                bridge.choose(context, call);
            } else if (tagName.equals("ef:apply-acl")) {
                bridge.apply(context, call);
            } else {
                // Any other first child fails the whole transformation instead of being silently
                // skipped.
                throw new TransformerException("The tag (" + tagName + ") is not a valid child of 'acl' tag");
            }            
        } else {
            // An empty acl element is an error rather than a no-op.
            throw new TransformerException("The 'acl' tag name expects at least one child tag, one of ef:apply-acl or ef:choose-acl tags");
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
