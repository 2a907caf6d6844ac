package com.raldanor.rest.system;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This class represents the response from an EF Spooler submission
 *
 *
 */
public class SpoolerUploadResponse {

    /**
     * outputText must not be null, because it is trimmed. Surrounding whitespace never reaches the
     * "output" field. The URI is stored exactly as given.
     */
    public SpoolerUploadResponse(final String spoolerURI, final String outputText) {
        this.setSpoolerURI(spoolerURI);
        this.setOutputText(outputText.trim());
    }

    /**
     * the bound spooler URI
     */
    @JsonProperty("uri")
    private String spoolerURI;

    /**
     * result from the submission
     */
    @JsonProperty("output")
    private String outputText;

    @JsonProperty("uri")
    public void setSpoolerURI(final String spoolerURI) {
        this.spoolerURI = spoolerURI;
    }

    @JsonProperty("output")
    public void setOutputText(final String outputText) {
        this.outputText = outputText;
    }

    public String getSpoolerURI() {
        return spoolerURI;
    }

    public String getOutputText() {
        return outputText;
    }
}
