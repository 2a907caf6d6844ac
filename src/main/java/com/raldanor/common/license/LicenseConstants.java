package com.raldanor.common.license;

/**
 * Constants shared by the license classes.
 */
final class LicenseConstants {

    /** Vendor of the EF Portal components: the base license id is {@code EF Base@<vendor>} */
    static final String DEFAULT_NISP_VENDOR = "RaldaNor";

    /** Default directory of the {@code *.ef} license files, overridden by {@code EF_LICENSE_PATH} */
    static final String DEFAULT_LICENSE_PATH = "${EF_ROOT}/license";

    /** Signing algorithms: code, key algorithm, provider, signature algorithm */
    static final String[][] ALGORITHMS = { { "A", "DSA", "SUN", "SHA1withDSA" } };

    /** The license attributes; each one is validated by the {@code check<Name>} method of {@link License} */
    static final String[] LICENSE_ATTRIBUTES = { "component", "vendor", "type", "units", "units-per-user",
            "license-hosts", "hosts-preemption", "enabled-components", "expiration", "ip", "licensee", "signature" };

    /** The known license types */
    static final String[] LICENSE_TYPES = { "FULL", "YEAR", "OEM" };

    /**
     * Not instantiable. The arrays above are shared and mutable; code in the package reads them
     * and must not change their contents.
     */
    private LicenseConstants() {
    }
}
