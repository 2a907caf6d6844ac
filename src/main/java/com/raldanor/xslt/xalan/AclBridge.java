package com.raldanor.xslt.xalan;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.xslt.XsltAclBridge;

import javax.xml.transform.TransformerException;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.AVT;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.ElemLiteralResult;
import org.apache.xalan.templates.ElemTemplateElement;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstracts the logic used to process the ACL instructions
 * in the XML + Xalan XSLT UI layer.
 * 
 */
class AclBridge extends XsltAclBridge{
    
    AclBridge() {
    }
    
    /**
     * Parses the input stylesheet containing the ACL guarding 
     * logic: it assumes that the ACL script only bears the
     * following structure:
     * <pre>
     * &lt;ef:apply-acl select="..." selectorType="..." priority="...">
     *    ...[whatever]
     * &lt;/ef:apply-acl>
     * </pre>
     * 
     * @param context  the Xalan's processing context
     * @param call     the extension call element 
     *  
     * @throws TransformerException in case of errors
     */
    void apply(final XSLProcessorContext context, final ElemExtensionCall call) throws TransformerException {
        // The wrapped element is the ef:apply-acl tag itself, so its select, selectorType and
        // priority attributes are evaluated against the current context node.
        final Element applyACL = createApplyACLElement(context, call);
        final ApplyACLInfo applyACLInfo = new ApplyACLInfo(applyACL);
        applyACLInfo.setSource(ContextUtils.getContext().getPluginPath());

        // When access is denied, no output is produced and no exception is thrown.
        if (check(applyACLInfo)) {
            final TransformerImpl transformer = context.getTransformer();
            // Only the children of ef:apply-acl are executed, never the guarding tag itself.
            transformer.executeChildTemplates(call.getFirstChildElem(), true);
            getLog().debug("applied child templates");
        }
    }

    /**
     * Creates a new DOM element starting from specified Xalan context.
     * 
     * @param context  the source XSLT processor context
     * @param call     the source XSLT extension call element
     * 
     * @return the created DOM element
     * @throws TransformerException in case of parsing problems
     */
    private Element  createApplyACLElement(final XSLProcessorContext context, final ElemExtensionCall call) throws TransformerException {
        final Element element = wrap(call.getFirstChildElem(), context);

        if (getLog().isDebugEnabled()) {
            getLog().debug("select ("       + element.getAttribute("select")       + ")");
            getLog().debug("selectorType (" + element.getAttribute("selectorType") + ")");
            getLog().debug("priority ("     + element.getAttribute("priority")     + ")");
        }
        
        return element;
    }

    /**
     * Parses the input stylesheet containing the ACL guarding 
     * logic: it assumes that the ACL script only bears the
     * following structure:
     * <pre>
     * &lt;ef:choose-acl>
     *    &lt;ef:when-acl select="..." selectorType="..." priority="...">...&lt;/ef:when-acl>
     *    &lt;ef:when-acl select="..." selectorType="..." priority="...">...&lt;/ef:when-acl>
     *    ...
     *    &lt;ef:when-acl select="..." selectorType="..." priority="...">...&lt;/ef:when-acl>
     * &lt;/ef:choose-acl>
     * </pre>
     * Only the first granted template is executed.
     * 
     * @param context  the Xalan's processing context
     * @param call     the extension call element 
     *  
     * @throws TransformerException in case of errors
     */
    void choose(final XSLProcessorContext context, final ElemExtensionCall call) throws TransformerException {
        // Only the first sibling is checked to be ef:when-acl. Later siblings are wrapped and
        // checked whatever their tag.
        ElemTemplateElement template = getFirstValidTemplate(call);
        
        while (template != null) {     
            final Element element = wrap(template, context);
            final ApplyACLInfo aai = new ApplyACLInfo(element);
            aai.setSource(ContextUtils.getContext().getPluginPath());

            // Once a sibling is granted, setting template to null ends the loop, so later siblings
            // are never evaluated. If none is granted, nothing is output.
            if (check(aai)) {
                final TransformerImpl transformer = context.getTransformer();
                transformer.executeChildTemplates(template, true);

                if (getLog().isDebugEnabled()) {
                    getLog().debug("applied child templates for (" + aai + ")");
                }
                
                template = null;
            } else {
                template = template.getNextSiblingElem();
                
                getLog().debug("checking next template");
            }
        }
    }

    /**
     * Returns the first child template of the ef:choose-acl element.
     * If there is no child, or the first child tag is not a
     * "ef:when-acl" tag, a TransformerException is thrown.
     * 
     * @param call  the source ACL element
     * 
     * @return the first ef:when-acl template
     * @throws TransformerException in case of errors
     */
    private ElemTemplateElement getFirstValidTemplate(final ElemExtensionCall call) throws TransformerException {
        // The first child of the call is the ef:choose-acl tag, which Extensions.acl has already
        // confirmed is non-null.
        ElemTemplateElement template = call.getFirstChildElem();
        template = template.getFirstChildElem();
        
        if (template != null) {
            if (!template.getTagName().equals("ef:when-acl")) {
                throw new TransformerException("The ef:choose-acl tag can only contain ef:when-acl as first child tag, wrong tag (" + template.getTagName() + ")");
            }

            return template;
        }

        throw new TransformerException("The ef:choose-acl tag must have at least an ef:when-acl child tag");
    }

    /**
     * Based on the input ElemTemplateElement's type, wraps it in a
     * specialized DOM Element of type TemplateWrapper or otherwise
     * just returns the input template.
     * 
     * @param template  the source Xalan template element
     * @param context   the Xalan processor context
     * 
     * @return the input template possibly wrapped in a DOM Element
     */
    private Element wrap(final ElemTemplateElement template, final XSLProcessorContext context) {
        Object element = template;
        
        // Only literal result elements are wrapped, because their attributes are value templates
        // that must be evaluated against the context node. Other elements are returned unchanged.
        if (template instanceof ElemLiteralResult) {
            element = new TemplateWrapper((ElemLiteralResult) template, context.getContextNode(), context.getTransformer());
        }
    
        return (Element) element;
    }
    
    
    /**
     * This class wraps an {@link ElemLiteralResult} as a {@link Node},
     * such that {@link AclBridge#apply(XSLProcessorContext, ElemExtensionCall)}'s 
     * instructions can be run within the {@link XsltAclBridge#check(ApplyACLInfo)}
     * logic; attribute values are evaluated against the current context node.
     *  
     */
    private class TemplateWrapper extends ElemLiteralResult{
        /**
         * The wrapper's inherited ElemLiteralResult state is never filled in, so every overridden
         * read is delegated to this template.
         */
        private final ElemLiteralResult  template;
        /**
         * The context node and transformer are captured when the element is wrapped, and all
         * attribute evaluation uses them.
         */
        private final Node               node;
        private final TransformerImpl    transformer;
        
        TemplateWrapper(final ElemLiteralResult template, final Node node, final TransformerImpl transformer) {
            this.template    = template;
            this.node        = node;
            this.transformer = transformer;
        }

        @Override
        public String getTagName() {
            return template.getTagName();
        }

        @Override
        public Node getPreviousSibling() {
            // A literal result sibling comes back wrapped with the same node and transformer, and
            // any other element comes back unwrapped.
            ElemTemplateElement previous = template.getPreviousSiblingElem();
            Object              last     = null;
            
            while (previous != null && previous != last) {
                if (previous instanceof ElemLiteralResult) {
                    previous = new TemplateWrapper((ElemLiteralResult) previous, node, transformer);
                    break;
                }
                
                last     = previous;
                previous = template.getPreviousSiblingElem();
            }
            
            return (Node) previous;
        }

        @Override
        public Node getParentNode() {
            // The parent is returned in the same way: wrapped when it is a literal result,
            // unwrapped otherwise.
            ElemTemplateElement parent = template.getParentNodeElem();
            Object              last   = null;
            
            while (parent != null && parent != last) {
                if (parent instanceof ElemLiteralResult) {
                    parent = new TemplateWrapper((ElemLiteralResult) parent, node, transformer);
                    break;
                }
                
                last   = parent;
                parent = template.getParentNodeElem();
            }
            
            return (Node) parent;
        }
        
        @Override
        public short getNodeType() {
            return template.getNodeType();
        }

        @Override
        public String getAttribute(final String rawName) {
            // Unlike DOM, a missing attribute yields null rather than an empty string. This
            // includes an AVT whose raw name does not match exactly.
            String       attribute = null;
            final AVT    avt       = template.getLiteralResultAttribute(rawName);
            
            if (avt != null && avt.getRawName().equals(rawName)) {
                final XPathContext xctxt = transformer.getXPathContext();
                
                try {
                    attribute = avt.evaluate(xctxt, xctxt.getDTMHandleFromNode(node), template);
                } catch (TransformerException te) {
                    if (AclBridge.this.getLog().isWarnEnabled()) {
                        AclBridge.this.getLog().warn("unable to get AVT from template", te);
                    }
                    // If evaluation fails, the attribute's unevaluated text is used so that the
                    // ACL check can still proceed.
                    attribute = avt.getSimpleString();
                }
            }
            
            return attribute;
        }
    }
}
