package com.raldanor.rest.system;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.XML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents the response from an EF Service submission
 *
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceSubmissionResponse {

    /**
     * bound spooler URI
     */
    @JsonProperty("uri")
    private String spoolerURI;

    /**
     * result from the submission
     */
    @JsonProperty("output")
    private String outputText;

    /**
     * JSon version of result
     */
    @JsonProperty("outputJson")
    private String outputJsonText;

    /**
     * Private constructor. To instantiate this class use 'of' static methods
     *
     * @param spoolerURI - the bound spooler URI
     * @param outputText - the output text
     * @param outputJsonText - the JSON representation of result
     */
    private ServiceSubmissionResponse(final String spoolerURI, final String outputText, final String outputJsonText) {
        // outputText must not be null because it is trimmed. The JSON text is stored as given.
        this.setSpoolerURI(spoolerURI);
        this.setOutputText(outputText.trim());
        this.setOutputJsonText(outputJsonText);
    }

    /**
     * Builds a ServiceSubmissionResponse object
     *
     * @param spoolerURI - the bound spooler URI
     * @param result - the submission result
     */
    public static ServiceSubmissionResponse of(final String spoolerURI, final Node result) {
        // If the node contains an ef:result, only the text of its ef:output elements is kept.
        // Otherwise the whole node is serialized as the output.
        String text;
        final Element resultElement = XMLUtils.getFirstElementByTagName(result, "ef:result");
        if (resultElement != null) {
            text = XMLUtils.asText(resultElement.getElementsByTagName("ef:output"));
        } else {
            text = RestUtils.safeNodeToString(result);
        }
        // The JSON is derived from the untrimmed text, before the constructor trims the output.
        return new ServiceSubmissionResponse(spoolerURI, text, xmlToJson(text));
    }

    /**
     * @return the JSon String version of the string
     */
    private static String xmlToJson(final String xml) {
        // Blank or whitespace-only output gives null, which NON_NULL then leaves out of the
        // serialized response.
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        String json;
        try {
            /*
             * the string gets escaped, as this is usually the leaf of a json object, and the parse fails if
             * some escaped double quote comes along.
             */
            final String escapedXml = xml.replace("\\\"", "\"");
            json = XML.toJSONObject(escapedXml).toString();
        } catch (final JSONException pe) {
            /*
             * if xml to json conversion fails it could mean that the output does not contain any valid xml
             * (e.g. it could be pure text).
             */
            return null;
        }
        // An empty object means nothing convertible was found. It is reported as null, the same as
        // a parse failure.
        return "{}".equals(json) ? null : json;
    }

    /**
     * @param spoolerURI - the bound spooler URI
     */
    @JsonProperty("uri")
    public void setSpoolerURI(final String spoolerURI) {
        this.spoolerURI = spoolerURI;
    }

    /**
     * @param outputText - the output text
     */
    @JsonProperty("output")
    public void setOutputText(final String outputText) {
        this.outputText = outputText;
    }

    /**
     * @param outputJsonText the outputJsonText to set
     */
    @JsonProperty("outputJson")

    public void setOutputJsonText(final String outputJsonText) {
        this.outputJsonText = outputJsonText;
    }

    /**
     * @return the bound spooler URI
     */
    public String getSpoolerURI() {
        return this.spoolerURI;
    }

    /**
     * @return the output text
     */
    public String getOutputText() {
        return this.outputText;
    }

    /**
     * @return the outputJsonText
     */
    public String getOutputJsonText() {
        return this.outputJsonText;
    }

}
