package com.raldanor.common.license;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the loaded licenses, keyed by license id.
 */
public class LicenseTable implements Iterable<License> {
    /**
     * A concurrent map, so lookups and iteration may run while licenses are added or removed.
     */
    private final Map<String, License> licenses = new ConcurrentHashMap<String, License>();

    /**
     * Adds the given license. If a license with the same identifier is already
     * present in the table an exception is thrown.
     *
     * @param license the license to be added
     */
    void put(License license) throws LicenseConflictException {
        // putIfAbsent makes the check and the insert one atomic step. The license already present
        // stays, and the newcomer is reported in the conflict.
        License other = licenses.putIfAbsent(license.id(), license);
        if (other != null) {
            throw new LicenseConflictException(other, license);
        }
    }

    /**
     * Removes the license with the given id and returns it (null if absent).
     */
    License remove(String licenseId) {
        return licenses.remove(licenseId);
    }

    /**
     * Gets the License which has the given license identifier.
     * If no License can be found a NoSuchLicenseException is thrown.
     */
    License get(String licenseId) throws NoSuchLicenseException {
        License license = licenses.get(licenseId);
        if (license == null) {
            throw new NoSuchLicenseException("No such license (" + licenseId + ")");
        }
        return license;
    }

    boolean isEmpty() {
        return licenses.isEmpty();
    }

    @Override
    public Iterator<License> iterator() {
        // Iterates the live values in no defined order; iteration is weakly consistent.
        return licenses.values().iterator();
    }
}
