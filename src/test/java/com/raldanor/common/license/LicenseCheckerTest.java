/*
 * Tests LicenseChecker's IP, expiry and version rules on License objects built from properties
 * whose signature is the text unchecked. checkIp and checkExpired are static, so only checkVersion
 * uses the checker instance.
 */
package com.raldanor.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * LicenseChecker's rules behind the signature check, on licenses built from properties.
 */
class LicenseCheckerTest {
    private final LicenseChecker checker = new LicenseChecker(new LicenseTable(), null, null,
            new LicensedComponentTable(), new DefaultRaldaNorVersion()); // release 2026.1.x

    private static License license(String ip, String expiration, String product, String release) throws Exception {
        final Properties props = new Properties();
        props.setProperty("component", "EF Base");
        props.setProperty("type", "FULL");
        props.setProperty("units", "1");
        props.setProperty("licensee", "Test");
        props.setProperty("signature", "unchecked");
        props.setProperty("ip", ip);
        props.setProperty("expiration", expiration);
        return new License(props, new LicenseGroup(product, release, "2.0"), null);
    }

    private static License license(String ip, String expiration) throws Exception {
        return license(ip, expiration, "RaldaNor PRO", "2026.1");
    }

    @Test
    void ipRange() throws Exception {
        // The ranges are built around the local host's address, so the accepted ones contain it
        // and the refused one does not.
        final byte[] host = InetAddress.getLocalHost().getAddress();
        // & 255 turns each signed byte into 0 to 255: a byte of -64 becomes 192.
        final String net = (host[0] & 255) + "." + (host[1] & 255) + "." + (host[2] & 255) + ".";
        final int last = host[3] & 255;

        // A range from last to last holds only the host itself.
        LicenseChecker.checkIp(license(net + last + "-" + last, "never"));
        LicenseChecker.checkIp(license(net + "0-255", "never"));
        LicenseChecker.checkIp(license("*", "never"));
        // The refused range skips the host: with last 10 it is 11-255, and with last 255 it is
        // 0-254.
        final String outside = last < 255 ? (last + 1) + "-255" : "0-254";
        assertThrows(InvalidLicenseIpException.class, () -> LicenseChecker.checkIp(license(net + outside, "never")));
    }

    @Test
    void expiryWithGrace() throws Exception {
        // a day's licence lasts until noon of that day
        assertEquals(LocalDateTime.of(2026, 1, 31, 12, 0),
                LocalDateTime.ofInstant(license("*", "2026-01-31").getExpirationDate().toInstant(), ZoneId.systemDefault()));
        // Tomorrow and never pass, and yesterday is refused.
        LicenseChecker.checkExpired(license("*", LocalDate.now().plusDays(1).toString()));
        LicenseChecker.checkExpired(license("*", "never"));
        assertThrows(ExpiredLicenseException.class,
                () -> LicenseChecker.checkExpired(license("*", LocalDate.now().minusDays(1).toString())));
    }

    @Test
    void productAndRelease() throws Exception {
        checker.checkVersion(license("*", "never", "RaldaNor PRO", "2026.1"));
        // Another product with a later release passes. An earlier release, a non-numeric release
        // and the STD product are refused.
        checker.checkVersion(license("*", "never", "RaldaNor ENT", "2027"));
        for (String[] refused : new String[][] { { "RaldaNor PRO", "2025.9" }, { "RaldaNor PRO", "next" },
                { "RaldaNor STD", "2026.1" } }) {
            assertThrows(InvalidLicenseVersionException.class,
                    () -> checker.checkVersion(license("*", "never", refused[0], refused[1])));
        }
    }
}
