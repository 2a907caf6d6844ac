/*
 * Exception raised when this host's IP addresses do not satisfy the license ip attribute; besides
 * the message, it keeps the host addresses and the license IP value as strings for callers to
 * read.
 */
package com.raldanor.common.license;

import java.net.InetAddress;
import java.util.Arrays;

public class InvalidLicenseIpException extends StandardLicenseException {
    private String hostAddress;
    private String ip;

    public InvalidLicenseIpException() {
        super("Invalid License IP field.");
    }

    public InvalidLicenseIpException(final String msg) {
        super(msg);
    }

    public InvalidLicenseIpException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }

    public InvalidLicenseIpException(final License license) {
        this("Invalid License IP field.", license);
        this.license = license;
    }

    public InvalidLicenseIpException(final String msg, final License license) {
        super(msg, license);
    }

    /**
     * Private, so only the public array constructors reach it; this way hostAddress is set exactly
     * when the message lists the host addresses.
     */
    private InvalidLicenseIpException(final InetAddress[] allAddresses) {
        this("Invalid License IP field. None of the IP addresses in license file match this host address: "
                + LicenseUtil.toString(allAddresses));
        this.hostAddress = LicenseUtil.toString(allAddresses);
    }

    public InvalidLicenseIpException(final InetAddress[] allAddresses, final String ip) {
        this(allAddresses);
        this.ip = ip;
    }

    /**
     * Byte ranges and IP lists are both turned into text with Arrays.toString before being stored
     * as ip, so getIp returns text in either case.
     */
    public InvalidLicenseIpException(final InetAddress[] allAddresses, final byte[] licenseIpRange) {
        this(allAddresses, Arrays.toString(licenseIpRange));
    }

    public InvalidLicenseIpException(final InetAddress[] allAddresses, final String[] licenseIps) {
        this(allAddresses, Arrays.toString(licenseIps));
    }

    /**
     * Null unless the exception was built from host addresses.
     */
    public String getHostAddress() {
        return hostAddress;
    }

    public String getIp() {
        return ip;
    }

}
