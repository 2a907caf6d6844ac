/*
 * Maps license status XML into objects that Jackson can serialise. The static asList walks the
 * ef:license elements under a given element and copies each one's attributes into a new License.
 * It reads token totals from the license's ef:units child and passes the nested owner list to
 * LicenseOwner.asList. The @JsonProperty names on fields and setters give the JSON its hyphenated
 * keys, such as used-tokens. Objects built by asList are filled by direct field assignment, not
 * through the setters.
 */
package com.raldanor.rest.monitor;

import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.rest.RestUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class License {

    @JsonProperty("component")
    private String component;

    @JsonProperty("expiration")
    private String expiration;

    @JsonProperty("hosts-preemption")
    private boolean hostsPreemption;

    @JsonProperty("ip")
    private String ip;

    @JsonProperty("license-hosts")
    private boolean licenseHosts;

    @JsonProperty("licensee")
    private String licensee;

    @JsonProperty("product")
    private String product;

    @JsonProperty("type")
    private String type;

    @JsonProperty("units-per-user")
    private int unitsPerUser;

    @JsonProperty("vendor")
    private String vendor;

    /**
     * Capacity of the license, read from the max attribute of the ef:units child, while usedTokens
     * comes from that element's text; for <ef:units max="10"> 3 </ef:units> they are 10 and 3.
     */
    @JsonProperty("total-tokens")
    private int totalTokens;

    @JsonProperty("used-tokens")
    private int usedTokens;

    @JsonProperty("owners")
    private List<LicenseOwner> owners;

    /**
     * Returns one License per ef:license element found under licenseList, in document order, or an
     * empty list when there are none. Tag names match exactly, so the enclosing ef:license-list is
     * not picked up.
     */
    public static List<License> asList(Element licenseList){
        List<License> licenses = new ArrayList<>();
        NodeList licenseElements = licenseList.getElementsByTagName("ef:license");
        for (int i = 0; i < licenseElements.getLength(); i++) {
            Element licenseElement = (Element) licenseElements.item(i);
            License license = new License();
            // Element.getAttribute yields an empty string, not null, for a missing attribute, so
            // absent string attributes end up as empty strings.
            license.component = licenseElement.getAttribute("component");
            license.expiration = licenseElement.getAttribute("expiration");
            // Boolean.parseBoolean accepts only "true" in any letter case; a missing attribute or
            // any other text becomes false.
            license.hostsPreemption = Boolean.parseBoolean(licenseElement.getAttribute("hosts-preemption"));
            license.ip = licenseElement.getAttribute("ip");
            license.licenseHosts = Boolean.parseBoolean(licenseElement.getAttribute("license-hosts"));
            license.licensee = licenseElement.getAttribute("licensee");
            license.product = licenseElement.getAttribute("product");
            license.type = licenseElement.getAttribute("type");
            license.unitsPerUser = RestUtils.attributeAsInt(licenseElement, "units-per-user");
            license.vendor = licenseElement.getAttribute("vendor");
            Element unitsElement = XMLUtils.getFirstChildElementByTagName(licenseElement, "ef:units");
            license.totalTokens = RestUtils.attributeAsInt(unitsElement, "max");
            // The text is trimmed so whitespace or newlines around the number in the XML do not
            // break parsing; text that is not a plain integer makes Integer.parseInt throw
            // NumberFormatException out of asList.
            license.usedTokens = Integer.parseInt(unitsElement.getTextContent().trim());
            // Per-user usage is parsed from the ef:owner-list inside this license and nested under
            // it as its owners.
            license.owners = LicenseOwner.asList(XMLUtils.getFirstElementByTagName(licenseElement, "ef:owner-list"));
            licenses.add(license);
        }
        return licenses;
    }

    @JsonProperty("component")
    public void setComponent(String component) {
        this.component = component;
    }

    @JsonProperty("expiration")
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    @JsonProperty("hosts-preemption")
    public void setHostsPreemption(boolean hostsPreemption) {
        this.hostsPreemption = hostsPreemption;
    }

    @JsonProperty("ip")
    public void setIp(String ip) {
        this.ip = ip;
    }

    @JsonProperty("license-hosts")
    public void setLicenseHosts(boolean licenseHosts) {
        this.licenseHosts = licenseHosts;
    }

    @JsonProperty("licensee")
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    @JsonProperty("product")
    public void setProduct(String product) {
        this.product = product;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("units-per-user")
    public void setUnitsPerUser(int unitsPerUser) {
        this.unitsPerUser = unitsPerUser;
    }

    @JsonProperty("vendor")
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    @JsonProperty("total-tokens")
    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }

    @JsonProperty("used-tokens")
    public void setUsedTokens(int usedTokens) {
        this.usedTokens = usedTokens;
    }

    @JsonProperty("owners")
    public void setOwners(List<LicenseOwner> owners) {
        this.owners = owners;
    }

    /**
     * These getters carry no annotation, but Jackson links them by property name to the annotated
     * fields and setters, so they serialise under the hyphenated names.
     */
    public String getComponent() {
        return component;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean isHostsPreemption() {
        return hostsPreemption;
    }

    public String getIp() {
        return ip;
    }

    public boolean isLicenseHosts() {
        return licenseHosts;
    }

    public String getLicensee() {
        return licensee;
    }

    public String getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public int getUnitsPerUser() {
        return unitsPerUser;
    }

    public String getVendor() {
        return vendor;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public int getUsedTokens() {
        return usedTokens;
    }

    public List<LicenseOwner> getOwners() {
        return owners;
    }
}
