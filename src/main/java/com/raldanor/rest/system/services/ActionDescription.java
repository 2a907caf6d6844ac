package com.raldanor.rest.system.services;

import com.raldanor.common.utils.Utils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This object describes an RaldaNor Service Action.
 *
 *
 */
public class ActionDescription implements Serializable {

    private static final long serialVersionUID = -4624102150851654835L;

    /**
     * XML result element name for an action
     */
    private static final String EF_RESULT = "ef:result";

    /**
     * XML encoding attribute name for a result object
     */
    private static final String ENCODING = "encoding";

    /**
     * XML result type attribute name for a result object
     */
    private static final String RESULT = "result";

    /**
     * Action identifier
     */
    private String id;

    /**
     * Action label
     */
    private String label;

    /**
     * Result encoding type
     */
    private String encoding;

    /**
     * Result type
     */
    private String resultType;

    /**
     * Package protected constructor. Implementation should be responsible to build an ActionDecription
     * starting from an XML element tag which RNA maps to an action.
     *
     * @param action the XML tag that describes the action
     */
    ActionDescription(final Element action) {
        // DOM getAttribute returns an empty string, not null, when the id or label attribute is
        // absent.
        this.setId(action.getAttribute("id"));
        this.setLabel(action.getAttribute("label"));
        this.setResult(action);
    }

    /**
     * Sets encoding/result named attributes
     *
     * @param action
     */
    private void setResult(final Element action) {
        // Result type and encoding on the action element itself take precedence.
        String resultType = action.getAttribute(RESULT);
        String encoding = action.getAttribute(ENCODING);

        // Only when the result attribute is void does it fall back to the first nested ef:result.
        // It reads that element's "type" and "encoding", replacing any encoding read from the
        // action.
        if (Utils.isVoid(resultType)) {
            final NodeList nl = action.getElementsByTagName(EF_RESULT);
            // With no nested ef:result, the values read from the action are kept even though the
            // result type is void.
            if (nl.getLength() > 0) {
                final Element result = (Element) nl.item(0);
                resultType = result.getAttribute("type");
                encoding = result.getAttribute(ENCODING);
            }
        }

        this.setResultType(resultType);
        this.setEncoding(encoding);
    }

    /**
     * @param anId
     */
    public void setId(final String anId) {
        this.id = anId;
    }

    /**
     * @param aLabel
     */
    public void setLabel(final String aLabel) {
        this.label = aLabel;
    }

    /**
     * @param anEncoding
     */
    public void setEncoding(final String anEncoding) {
        this.encoding = anEncoding;
    }

    /**
     * @param aResult
     */
    public void setResultType(final String aResult) {
        this.resultType = aResult;
    }

    /**
     * @return the action identifier
     */
    public String getId() {
        return this.id;
    }

    /**
     * @return the action label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @return the action encoding type
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * @return the action result type
     */
    public String getResultType() {
        return this.resultType;
    }

}
