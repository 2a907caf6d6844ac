/*
 * Converts the ef:owner elements of a license's owner list into LicenseOwner objects, one per
 * element, which Jackson then serialises under the names in the @JsonProperty annotations.
 * License.asList calls it for each license.
 */
package com.raldanor.rest.monitor;

import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseOwner {

    @JsonProperty("name")
    private String name;

    @JsonProperty("login")
    private String login;

    @JsonProperty("type")
    private String type;

    /**
     * Filled from the units attribute of the owner element and exposed in JSON as used-tokens.
     */
    @JsonProperty("used-tokens")
    private int usedTokens;

    @JsonProperty("server")
    private String server;

    /**
     * Collects every ef:owner element under ownerList in document order; missing string attributes
     * become empty strings, and an owner list with no owners yields an empty list.
     */
    public static List<LicenseOwner> asList(Element ownerList){
        List<LicenseOwner> owners = new ArrayList<>();
        NodeList ownerNodeList = ownerList.getElementsByTagName("ef:owner");
        for (int i = 0; i < ownerNodeList.getLength(); i++) {
            Element ownerElement = (Element) ownerNodeList.item(i);
            LicenseOwner owner = new LicenseOwner();
            owner.name = ownerElement.getAttribute("name");
            // The XML attribute is login-name, but the property and its JSON key are login.
            owner.login = ownerElement.getAttribute("login-name");
            owner.type = ownerElement.getAttribute("type");
            owner.usedTokens = RestUtils.attributeAsInt(ownerElement, "units");
            owner.server = ownerElement.getAttribute("server");
            owners.add(owner);
        }
        return owners;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("login")
    public void setLogin(String login) {
        this.login = login;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("used-tokens")
    public void setUsedTokens(int usedTokens) {
        this.usedTokens = usedTokens;
    }

    @JsonProperty("server")
    public void setServer(String server) {
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getType() {
        return type;
    }

    public int getUsedTokens() {
        return usedTokens;
    }

    public String getServer() {
        return server;
    }
}
