package com.raldanor.common.license;

/**
 * A group of licenses of a license file: the licensed product, its release
 * and the license format.
 */
public class LicenseGroup {
    private final String product;
    private final String release;
    private final String format;

    /**
     * When built by LicenseFile, an absent attribute arrives as an empty string, not null.
     */
    public LicenseGroup(final String product, final String release, final String format) {
        this.product = product;
        this.release = release;
        this.format = format;
    }

    public String getProduct() {
        return product;
    }

    public String getRelease() {
        return release;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return String.format("LicenseGroup [product (%s), release (%s), format (%s)]", product, release, format);
    }
}
