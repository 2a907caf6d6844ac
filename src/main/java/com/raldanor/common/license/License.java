package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The License class has the purpose of storing the information defined for a
 * given license <b>id</b>.
 */

public class License {

    /**
     * This id is used whenever the vendor is void, whatever the component.
     */
    public static final String DEFAULT_EF_LICENSE_ID = "EF Base@" + LicenseConstants.DEFAULT_NISP_VENDOR;

    /**
     * Checker names are built from this prefix and the attribute name. For example,
     * "units-per-user" becomes "checkUnits_per_user".
     */
    protected static final String CHECK_METHOD_PREFIX = "check";

    /** Expiration date; computed lazily from the expiration attribute */
    private Date      expirationDate              = null;
    /** Units as an <code>int</code>; -1 means not computed yet */
    private int       unitsInt                    = -1;
    /** Tokens per user */
    private int       unitsPerUser                = Integer.parseInt("1");
    /** License host's attribute value */
    private boolean   licenseHosts                = false;
    /** Preemption for host's licenses */
    private boolean   hostsPreemption             = true; // let's suppose default is true
    /** The set of all enabled components related to this license set */
    private Set<String> enabledComponents            = null;
    /** My id */
    private String    id                          = null;
    /** This license properties */
    private final Properties licenseProps                 = new Properties();
    /** This license group */
    private LicenseGroup licenseGroup;
    /** This license file */
    private LicenseFile licenseFile;

    /** Additional attributes collector */
    private final HashMap<String, Object> attributes = new HashMap<>();

    /**
     * Builds a license from the given properties, validating each known license
     * attribute through its own check method.
     * 
     * @param properties the {@link Properties} for some license in a license
     *            file
     * @throws InvalidLicenseException if some attribute in {@code properties}
     *             does not match the required syntax
     * @throws InvalidLicenseAttributeException if some attribute in the license
     *             does not match the required syntax
     */
    public License(final Properties properties) throws InvalidLicenseException, InvalidLicenseAttributeException {
        // Every known attribute is passed to its checker even when absent, so a missing required
        // attribute fails here. Only non-null values are stored, and keys outside
        // LICENSE_ATTRIBUTES are ignored.
        for (String key : LicenseConstants.LICENSE_ATTRIBUTES) {
            String property = properties.getProperty(key);
            try {
                // getDeclaredMethod does not see inherited methods. A subclass that keeps this
                // lookup must declare every checker itself or override getPropertyChecker.
                Method checkProperty = getPropertyChecker(key);
                // Static checkers ignore the target instance. The instance checkers also store
                // parsed values such as unitsPerUser. Any return value is discarded.
                checkProperty.invoke(this, property);
                if (property != null) {
                    licenseProps.setProperty(key, property);
                } // if
            } catch (InvocationTargetException ite) {
                // Only attribute errors pass through unwrapped. Any other failure inside a
                // checker, and any reflection failure such as a missing method, surfaces as a
                // RuntimeException.
                if (ite.getTargetException() instanceof InvalidLicenseAttributeException) {
                    throw (InvalidLicenseAttributeException) (ite.getTargetException());
                } else {
                    throw new RuntimeException(ite.getTargetException());
                } // if else
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            } // try catch
        } // for
    } // License

    protected Method getPropertyChecker(final String key) throws NoSuchMethodException {
        return getClass().getDeclaredMethod(getCheckMethod(key), String.class);
    }

    /**
     * Constructor for License objects
     * 
     * @param props the {@link Properties} for a given license in a license file
     * @param licenseGroup the License Group
     * @param licenseFile the License File
     * @throws InvalidLicenseException if some attribute in {@code properties}
     *             does not match the required syntax
     * @throws InvalidLicenseAttributeException if some attribute in the license
     *             does not match the required syntax
     */
    protected License(final Properties props, final LicenseGroup licenseGroup, final LicenseFile licenseFile)
            throws InvalidLicenseException, InvalidLicenseAttributeException {
        this(props);
        this.licenseGroup = licenseGroup;
        this.licenseFile = licenseFile;
    }

    /**
     * @param prop the property name starting with lower case, after checking
     *            whether it is void or not
     * @return the check method name corresponding to the given prop
     */
    protected String getCheckMethod(final String prop) {
        // A void key maps to the fixed name "checkAttribute".
        if (Utils.isVoid(prop)) {
            return "checkAttribute";
        } // if
        // Hyphens cannot appear in Java method names, so they become underscores. Only the first
        // letter is capitalised: "ip" becomes "checkIp".
        final String goodProp = prop.replace('-', '_');
        char[] propChar = goodProp.toCharArray();
        propChar[0] = Character.toUpperCase(propChar[0]);
        return CHECK_METHOD_PREFIX + String.valueOf(propChar);
    } // getCheckMethod()

    /**
     * Checks the validity (meaning it is not void or null) of the license
     * attribute
     * 
     * @param attrName the attribute name (not-checked)
     * @param attrValue the attribute value
     * @throws InvalidLicenseAttributeException if the attribute is null or void
     */
    protected static void checkProperty(final String attrName, final String attrValue)
            throws InvalidLicenseAttributeException {
        // Void here is whatever Utils.isVoid rejects. The name only appears in the message.
        if (Utils.isVoid(attrValue)) {
            throw new InvalidLicenseAttributeException(
                    String.format("Invalid License attribute %s with value %s", attrName, attrValue));
        } // if
    } // checkProperty()

    /**
     * Checks the validity (meaning it is not void or null) of the license
     * attribute
     * 
     * @param attrValue the attribute value
     * @throws InvalidLicenseAttributeException if the attribute is null or void
     */
    protected static void checkProperty(final String attrValue) throws InvalidLicenseAttributeException {
        checkProperty("unknown", attrValue);
    } // checkProperty()

    /**
     * Checks the vendor attribute
     * 
     * @param vendor the attribute to be checked
     * @return an empty string if the vendor attribute is null or void;
     *         otherwise it returns the {@code vendor}
     */
    protected static String checkVendor(final String vendor) {
        // This never throws, so the vendor is optional. An absent vendor changes the id to
        // DEFAULT_EF_LICENSE_ID.
        if (Utils.isVoid(vendor)) {
            return "";
        } else {
            return vendor;
        } // if
    } // checkVendor()

    /**
     * Checks the syntax of a Licensee
     * 
     * @param licensee the Licensee attribute
     * @throws InvalidLicenseAttributeException if the licensee is null or void
     */
    protected static void checkLicensee(final String licensee) throws InvalidLicenseAttributeException {
        checkProperty("licensee", licensee);
    } // checkLicensee()

    /**
     * Checks the validity of the "ip" attribute
     * 
     * @param ip any IP, a single IP address, a range or a list of IP addresses
     * @throws InvalidLicenseAttributeException if the attribute is void or
     *             matches none of the accepted formats
     */
    protected static void checkIp(final String ip) throws InvalidLicenseAttributeException {
        checkProperty("ip", ip);
        // The value is accepted if it matches any one of the four forms: any, a single address, a
        // range or a list.
        if (!LicenseUtil.isIpAny(ip) && !LicenseUtil.isIpAddress(ip) && !LicenseUtil.isIpRange(ip) && !LicenseUtil.isIpList(ip)) {
            throw new InvalidLicenseAttributeException("Invalid License attribute 'ip' with value " + ip);
        } // if
    } // checkIp()

    /**
     * Checks the syntax of a Component
     * 
     * @param component the Component attribute
     * @throws InvalidLicenseAttributeException if the component is null or void
     */
    protected static void checkComponent(final String component) throws InvalidLicenseAttributeException {
        checkProperty("component", component);
    } // checkComponent()

    /**
     * Checks the syntax of a license type
     * 
     * @param type the license type
     * @throws InvalidLicenseAttributeException when the type is void or not a
     *             known license type
     */
    protected static void checkType(final String type) throws InvalidLicenseAttributeException {
        checkProperty("type", type);
        boolean verified = false;
        // The type is matched case-insensitively against LICENSE_TYPES, and the stored value keeps
        // its original case.
        for (String licenseType : LicenseConstants.LICENSE_TYPES) {
            if (type.equalsIgnoreCase(licenseType)) {
                verified = true;
                break;
            }
        } // for
        if (!verified) {
            throw new InvalidLicenseAttributeException("Invalid License attribute 'type' with value " + type);
        } // if
    } // checkType()

    /**
     * Checks the syntax of the units number
     * 
     * @param units the number of units allowed or &quot;unlimited&quot; or
     *            &quot;*&quot; to sign unlimited
     * @throws InvalidLicenseAttributeException if either there is no attribute
     *             or it is not a positive integer
     */
    protected static void checkUnits(final String units) throws InvalidLicenseAttributeException {
        checkProperty("units", units);
        try {
            // "unlimited" and "*" must match exactly, including case. Anything else must parse as
            // an int above zero, so "0", "-3", "abc" and values beyond the int range are all
            // rejected.
            if (units.equals("unlimited") || units.equals("*")
                    || Integer.parseInt(units) > 0) {
                return; // nop
            } // if
        } catch (Exception ex) {
            // error will be handled in code
        } // try catch
        throw new InvalidLicenseAttributeException("Invalid License attribute 'units' with value " + units);
    } // checkUnits()

    /**
     * Checks the syntax of the expiration date
     * 
     * @param expiration &quot;never&quot;, an integer or an expiration date
     * @throws InvalidLicenseAttributeException when an invalid expiration date
     *             is found
     */
    protected static void checkExpiration(final String expiration) throws InvalidLicenseAttributeException {
        try {
            // Accepted forms are "never" in any case, an integer, or a date that stringToDate
            // parses. An integer passes here but is refused later by getExpirationDate().
            if (expiration.equalsIgnoreCase("never")
                    || LicenseUtil.isInt(expiration) || LicenseUtil.stringToDate(expiration) != null) {
                return;
            } // if
        } catch (IllegalArgumentException iae) {
            // error will be handled in code
        } // try catch
        throw new InvalidLicenseAttributeException(
                "Invalid License attribute 'expiration' with value " + expiration);
    } // checkExpiration()

    /**
     * Checks the signature attribute: any non-void value is valid.
     * 
     * @param signature the attribute to be checked
     * @throws InvalidLicenseAttributeException if the attribute is null or void
     */
    protected static void checkSignature(final String signature) throws InvalidLicenseAttributeException {
        checkProperty("signature", signature);
    } // checkSignature()

    /**
     * Checks the syntax of the units per user number
     * 
     * @param upu the number of units allowed
     * @throws InvalidLicenseAttributeException if the attribute is set and it
     *             is not a positive integer
     */
    protected void checkUnits_per_user(final String upu) throws InvalidLicenseAttributeException {
        // This attribute is optional, and when absent unitsPerUser stays 1. Text that does not
        // parse leaves upuInt at -1, so it fails the same test as 0 or a negative number.
        if (!Utils.isVoid(upu)) {
            int upuInt = -1;
            try {
                upuInt = Integer.parseInt(upu);
            } catch (NumberFormatException nfe) {
                // nop
            } // try catch
            if (upuInt <= 0) {
                throw new InvalidLicenseAttributeException(String.format(
                        "Invalid License attribute '%s' with value %s", "units-per-user", upu));
            } // if
            // The parsed value is stored during construction, so getUnitsPerUserInt() needs no
            // parsing of its own.
            unitsPerUser = upuInt;
        } // if
    } // checkUnits_per_user()

    /**
     * Checks the syntax of the <i>license-hosts</i> attribute
     * 
     * @param lichosts when set sets the consumption of one license token per
     *            host.
     * @throws InvalidLicenseAttributeException if the attribute has a value
     *             different from {@code 'TRUE'} or {@code 'FALSE'}
     */
    protected void checkLicense_hosts(final String lichosts) throws InvalidLicenseAttributeException {
        if (!Utils.isVoid(lichosts)) {
            // Only TRUE or FALSE in any case is accepted, so "yes" or "1" is rejected. When the
            // attribute is absent, licenseHosts stays false.
            if ("TRUE".equalsIgnoreCase(lichosts) || "FALSE".equalsIgnoreCase(lichosts)) {
                licenseHosts = Boolean.parseBoolean(lichosts);
            } else {
                throw new InvalidLicenseAttributeException(String.format(
                        "Invalid License attribute '%s' with value %s", "license-hosts", lichosts));
            } // if else
        } // if
    } // checkLicense_hosts()

    /**
     * Checks the syntax of the <i>hosts-preemption</i> attribute
     * 
     * @param hp when set sets the preemption property for the hosts of this
     *            license.
     * @throws InvalidLicenseAttributeException if the attribute has a value
     *             different from {@code 'TRUE'} or {@code 'FALSE'}
     */
    protected void checkHosts_preemption(final String hp) throws InvalidLicenseAttributeException {
        if (!Utils.isVoid(hp)) {
            // Same rule as license-hosts, except that an absent value keeps preemption true.
            if ("TRUE".equalsIgnoreCase(hp) || "FALSE".equalsIgnoreCase(hp)) {
                hostsPreemption = Boolean.parseBoolean(hp);
            } else {
                throw new InvalidLicenseAttributeException(String.format(
                        "Invalid License attribute '%s' with value %s", "hosts-preemption", hp));
            } // if else
        } // if
    } // checkHosts_preemption()

    /**
     * Checks the <b>enabled-components</b> attribute: any value is accepted.
     * 
     * @param enabledComponents the attribute to be checked
     * @return the given {@code enabledComponents}
     */
    protected static String checkEnabled_components(final String enabledComponents) {
        return enabledComponents;
    } // checkEnabled_components()

    /**
     * Gets the attribute value for the requested {@code attributeName}
     * 
     * @param attributeName a String representing the name of the license
     *            attribute to return
     * @return the value of this attribute
     * @throws InvalidLicenseAttributeException if the requested attribute is
     *             not in the {@link LicenseConstants} list of attributes
     */
    protected String get(final String attributeName) throws InvalidLicenseAttributeException {
        boolean valid = false;
        // Only known attribute names may be queried. A known attribute missing from this license
        // returns null.
        for (String licenseAttribute : LicenseConstants.LICENSE_ATTRIBUTES) {
            if (licenseAttribute.equals(attributeName)) {
                valid = true;
                break;
            } // if
        } // for
        if (valid) {
            return licenseProps.getProperty(attributeName);
        } else {
            throw new InvalidLicenseAttributeException(attributeName);
        } // if else
    } // get()

    /**
     * @return the component
     */
    protected String getComponent() {
        return licenseProps.getProperty("component");
    } // getComponent()

    /**
     * @return the vendor
     */
    protected String getVendor() {
        return licenseProps.getProperty("vendor");
    } // getVendor()

    /**
     * @return the units (either a number or &quot;unlimited&quot; or
     *         &quot;*&quot;
     */
    protected String getUnits() {
        return licenseProps.getProperty("units");
    } // getUnits()

    /**
     * @return the units (either a positive number or {@link Integer}
     *         .MAX_VALUE) when the units are unlimited
     */
    protected int getUnitsInt() {
        // The -1 sentinel works because checkUnits() only lets values above zero through. The
        // result is computed once and cached, and unlimited maps to Integer.MAX_VALUE.
        if (unitsInt < 0) {
            String units = getUnits();
            if (units.equals("unlimited") || units.equals("*")) {
                unitsInt = Integer.MAX_VALUE;
            } else {
                unitsInt = Integer.parseInt(units);
            } // if else
        } // if
        return unitsInt;
    } // getUnitsInt()

    /**
     * @return the units-per-user attribute value (null if no value is set in
     *         the license)
     */
    protected String getUnitsPerUser() {
        return licenseProps.getProperty("units-per-user");
    } // getUnitsPerUser()

    /**
     * @return the number of units per user
     */
    protected int getUnitsPerUserInt() {
        return unitsPerUser;
    } // getUnitsPerUserInt()

    /**
     * @return the license-hosts attribute value (null if no value is set in the
     *         license)
     */
    protected String getLicenseHosts() {
        return licenseProps.getProperty("license-hosts");
    } // getLicenseHosts()

    /**
     * @return the license-hosts value ({@code true} if the license uses host
     *         locking)
     */
    protected boolean licenseHosts() {
        return licenseHosts;
    } // licenseHosts()

    /**
     * @return the units number related to custom hosts
     */
    protected int getUnitsPerHostInt() {
        // A host costs one token only when license-hosts is true, and nothing otherwise.
        return licenseHosts ? 1 : 0;
    } // getUnitsPerHostInt()

    /**
     * @return the hosts-preemption attribute value (null if no value is set in
     *         the license)
     */
    protected String getHostsPreemption() {
        return licenseProps.getProperty("hosts-preemption");
    } // getHostsPreemption()

    /**
     * @return the hosts-preemption value ({@code true} if the license uses host
     *         preemption)
     */
    protected boolean hostsPreemption() {
        return hostsPreemption;
    } // hostsPreemption()

    /**
     * @return the expiration
     */
    protected String getExpiration() {
        return licenseProps.getProperty("expiration");
    } // getExpiration()

    /**
     * @return the expirationDate
     * @throws InvalidLicenseException if the expiration is an integer
     * @throws SystemValidationException
     */
    protected Date getExpirationDate() throws InvalidLicenseException, SystemValidationException {
        // The date is computed once and cached, and later calls return the same Date object.
        if (expirationDate == null) {
            String expiration = getExpiration();
            if (expiration.equalsIgnoreCase("never")) {
                Calendar calendar = Calendar.getInstance();
                // "never" maps to 31 December 10000 at 12:59 in the default time zone, because
                // months count from zero. Seconds and milliseconds keep the current clock values.
                calendar.set(10000, 11, 31, 12, 59);
                expirationDate = calendar.getTime();
            } else if (LicenseUtil.isInt(getExpiration())) {
                // An integer expiration passes checkExpiration() but has no date form here.
                throw new InvalidLicenseException(String.format("Invalid expiration date %s for %s license type",
                        getExpiration(), getType()));
            } else {
                try {
                    expirationDate = LicenseUtil.stringToDate(expiration);
                } catch (IllegalArgumentException iae) {
                    Calendar calendar = Calendar.getInstance();
                    // An unparsable date becomes 1 February of year 1 at 01:01, which is earlier
                    // than any current date.
                    calendar.set(1, 1, 1, 1, 1); // just to give it an entry
                                                 // value
                    expirationDate = calendar.getTime();
                } // try catch
            } // if
        } // if
        return expirationDate;
    } // getExpirationDate()

    /**
     * @return the IP
     */
    protected String getIp() {
        return licenseProps.getProperty("ip");
    } // getIp()

    /**
     * @return the IP string array
     */
    protected String[] getIpArray() {
        // The IP text is split on commas, so a single address or a range gives a one-element
        // array.
        List<String> ipList = LicenseUtil.split(",", getIp());
        return ipList.toArray(new String[0]);
    } // getIpArray()

    /**
     * @return the licensee
     */
    protected String getLicensee() {
        return licenseProps.getProperty("licensee");
    } // getLicensee()

    /**
     * @return the type
     */
    protected String getType() {
        return licenseProps.getProperty("type");
    } // getType()

    /**
     * Build the set of enabled components found in the license
     * 
     * @return the set of <b>enabled-components</b> found in the license (may be
     *         empty)
     */
    protected synchronized Set<String> getEnabledComponents() {
        // The set is built on the first call, and the same mutable set is returned afterwards. For
        // example, "a, b" gives {"a", "b"}, and an absent attribute gives an empty set.
        if (enabledComponents == null) {
            enabledComponents = new HashSet<>();
            final String idString = licenseProps.getProperty("enabled-components");
            if (!Utils.isVoid(idString)) {
                String[] idArray = idString.split(",");
                for (String id : idArray) {
                    enabledComponents.add(id.trim());
                } // for
            } // if
        } // if
        return enabledComponents;
    } // getEnabledComponents()

    /**
     * Gets a copy of the properties defined in the license
     * 
     * @return this license set properties
     */
    protected Properties getProperties() {
        // A clone is returned so that callers cannot change the stored attributes.
        return (Properties) licenseProps.clone();
    } // getProperties()

    /**
     * Uniquely identifies a license with a concatenation of the component name
     * and the vendor name concatenated with the {@code @} symbol.
     * <p>
     * If a vendor is missing, the license id is
     * {@link #DEFAULT_EF_LICENSE_ID}
     * 
     * @return the id of this license set
     */
    protected String id() {
        // The id is cached after the first call and built as component@vendor, for example
        // "comp@vend".
        if (Utils.isVoid(id)) {
            if (!Utils.isVoid(getVendor())) {
                id = getComponent() + '@' + getVendor();
            } else {
                id = DEFAULT_EF_LICENSE_ID;
            } // if else
        } // if
        return id;
    } // id()

    /**
     * @return the license group this license belongs to
     */
    protected LicenseGroup getLicenseGroup() {
        return licenseGroup;
    } // getLicenseGroup()

    /**
     * @return the licenseFile this license belongs to
     */
    protected LicenseFile getLicenseFile() {
        return licenseFile;
    } // getLicenseFile()

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Attributes missing from the license print as "null".
        StringBuilder licString = new StringBuilder("License id (").append(id()).append(')');
        for (String attr : LicenseConstants.LICENSE_ATTRIBUTES) {
            licString.append(" - ").append(attr).append('(').append(licenseProps.getProperty(attr)).append(')');
        } // for
        return licString.toString();
    } // toString()


    /**
     * These free-form attributes sit beside the validated properties. They appear in neither
     * toString() nor getProperties().
     */
    protected void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }


    protected Object getAttribute(String key) {
        return attributes.get(key);
    }


    protected Object removeAttribute(String key) {
        return attributes.remove(key);
    }

} // License
