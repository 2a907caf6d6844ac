package com.raldanor.common.utils.xml;

import java.util.Map;

import javax.xml.transform.Result;

import org.w3c.dom.Node;

/**
 * All key constants here share the "transformer." prefix except CONTENT_TYPE, which is the bare
 * "content-type". Both transform methods take the same parameters and differ only in single versus
 * chained processing.
 */
public interface DocTransformer {

    /*
     * the ServletRequest
     */
    String REQUEST = "transformer.request";

    /*
     * the ServletResponse
     */
    String RESPONSE = "transformer.response";

    /*
     * the document to transform.
     */
    String DOC_IN = "transformer.doc.in";

    /*
     * the output format.
     */
    String OUT_PROPS = "transformer.out.props";

    /*
     * the preferred output format.
     */
    String PREFERRED_OUT_PROPS = "transformer.preferred.out.props";

    /*
     * the result.
     */
    String OUT = "transformer.out";

    /*
     * the parameters for XSL.
     */
    String XSL_PARAMS = "transformer.xsl.parameters";

    /*
     * eventually an XSL stylesheet to apply.
     */
    String XSL = "transformer.xsl";

    /*
     * the response content-type.
     */
    String CONTENT_TYPE = "content-type";

    /**
     * Perform a simple transform of Document {@code doc} to {@code Result}.
     *
     * @param doc document to transform
     * @param params transformation parameters
     * @param out the result of the transformation
     * @throws Exception an exception is thrown in case of errors
     */
    void transform(final Node doc, final Map<String, Object> params, final Result out) throws Exception;

    /**
     * Perform a Chained transform of Document {@code doc} to {@code Result}.
     *
     * @param doc document to transform
     * @param params transformation parameters
     * @param out the result of the transformation
     * @throws Exception an exception is thrown in case of errors
     */
    void multiTransform(final Node doc, final Map<String, Object> params, final Result out) throws Exception;

}
