package com.raldanor.rest.system.services;

/**
 * Signals that a specific sdf URL is invalid
 *
 *
 */
public class InvalidSDF extends ServiceDiscoveryExceptionBase {

    private static final long serialVersionUID = 8815629759691340067L;

    /**
     * The invalid sdf url
     */
    private final String sdfURL;

    /**
     * Public constructor
     *
     * @param message the exception message
     * @param sdf the invalid sdf url
     */
    public InvalidSDF(final String message, final String sdf) {
        super(message);
        this.sdfURL = sdf;
    }

    /**
     * Public constructor
     *
     * @param sdf the invalid sdf url
     */
    public InvalidSDF(final String sdf) {
        // The message becomes "Invalid Service Definition File URL: " followed by the URL, which
        // is also kept in sdfURL.
        this("Invalid Service Definition File URL: " + sdf, sdf);
    }

    /**
     * @return the sdfURL
     */
    public String getSdfURL() {
        return this.sdfURL;
    }

}
