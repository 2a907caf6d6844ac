package com.raldanor.common.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the loaded RLM licenses, keyed by license id.
 */
public class RlmLicenseTable
{
    /**
     * A plain HashMap, so iterator() and toArray() return licenses in no fixed order.
     */
    private final Map<String, RlmLicense> licenses = new HashMap<String, RlmLicense>();

    /**
     * Adds the given license to the table. If a license with the same
     * identifier is already present in the table an exception is thrown.
     *
     * @param license the licence to be added
     */
    void put(RlmLicense license)
        throws LicenseConflictException
    {
        // The first license stored for an id wins. The exception carries both the stored license
        // and the rejected one.
        if (licenses.containsKey(license.id())) {

            throw new LicenseConflictException(licenses.get(license.id()), license);

        } else {

            licenses.put(license.id(), license);
        }
    }

    /**
     * Removes the given license and returns the removed license.
     *
     * @param licenseId the license id used to identify the license
     * @return the removed license
     */
    RlmLicense remove(String licenseId)
    {
        // Returns null when the id is absent, unlike get, which throws.
        return licenses.remove(licenseId);
    }

    /**
     * Gets an License which has the given licence identifier.
     * If no License can be found a NoSuchLicenseException is thrown.
     */
    RlmLicense get(String licenseId)
        throws NoSuchLicenseException
    {
        RlmLicense lic = licenses.get(licenseId);
        if (lic == null) {
            throw new NoSuchLicenseException("No such license (" + licenseId + ")");
        }
        return lic;
    }

    /**
     * Gets an iterator over all loaded licenses.
     */
    Iterator<RlmLicense> iterator()
    {
        return licenses.values().iterator();
    }

    /**
     * Returns the licenses an array of licenses
     */
    RlmLicense[] toArray()
    {
        // Returns a new array, so later changes to the table do not show in it.
        return licenses.values().toArray(new RlmLicense[0]);
    }

}
