/*
 * Turns ef:license-tokens elements into LicenseToken objects, each holding a license id and a
 * token count. asList copies them straight from the licenseId and tokens attributes.
 */
package com.raldanor.rest.monitor;

import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseToken {

    /**
     * The JSON keys differ from the field names: id is written and read as name, and tokens as
     * quantity.
     */
    @JsonProperty("name")
    private String id;

    @JsonProperty("quantity")
    private int tokens;

    public static List<LicenseToken> asList(Element licenseTokensList){
        List<LicenseToken> tokens = new ArrayList<>();
        // Matches every ef:license-tokens element below licenseTokensList; if none are found, the
        // result is an empty list.
        NodeList licenseTokens = licenseTokensList.getElementsByTagName("ef:license-tokens");
        for (int i = 0; i < licenseTokens.getLength(); i++) {
            Element tokenElement = (Element) licenseTokens.item(i);
            LicenseToken token = new LicenseToken();
            token.id = tokenElement.getAttribute("licenseId");
            token.tokens = RestUtils.attributeAsInt(tokenElement, "tokens");
            tokens.add(token);
        }
        return tokens;
    }

    @JsonProperty("name")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("quantity")
    public void setTokens(int tokens) {
        this.tokens = tokens;
    }

    public String getId() {
        return id;
    }

    public int getTokens() {
        return tokens;
    }
}
