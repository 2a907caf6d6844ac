/*
 * Translates between EF component names and RLM product names. Only the names in specialEfNames
 * get an explicit pair, built at class load by replacing spaces and hyphens with underscores and
 * lowercasing. Every other name passes through unchanged in both directions.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RlmProductMapper
{

    private static final List<String> specialEfNames = Arrays.asList("EF Base", "hpc-support");

    private static final Map<String, String> rlmToEfMap = new HashMap<String, String>();

    private static final Map<String, String> efToRlmMap = new HashMap<String, String>();

    /**
     * The reverse map is filled from the forward map so the two stay inverse; putIfAbsent keeps
     * the first entry if two EF names translate alike.
     */
    static
    {
        specialEfNames.forEach(efName -> efToRlmMap.putIfAbsent(efName, translateComponentIdToRlmProductName(efName)));

        efToRlmMap.entrySet().forEach(entry -> rlmToEfMap.putIfAbsent(entry.getValue(), entry.getKey()));
    }

    protected static String toRlmProduct(String efComponent)
    {
        // For example, "EF Base" gives "ef_base" and any unknown name is returned as is.
        final String rlmProduct = efToRlmMap.getOrDefault(efComponent, efComponent);

        getLog().debug("mapped " + efComponent + " -> " + rlmProduct);

        return rlmProduct;
    }

    protected static String toEfComponent(String rlmProduct)
    {
        final String efComponent = rlmToEfMap.getOrDefault(rlmProduct, rlmProduct);

        getLog().debug("mapped " + rlmProduct + " -> " + efComponent);

        return efComponent;
    }

    protected static String extractRlmProductName(String licenseId)
    {
        if (licenseId == null) {
            throw new IllegalArgumentException("License ID cannot be null");
        }

        // The limit of 2 splits only at the first '@', so "a@b@c" yields "a" and "b@c". A string
        // without '@' yields one part and is rejected.
        final String[] parts = licenseId.split("@", 2);

        if (parts.length != 2) {
            throw new IllegalArgumentException("License ID must be of form '<component>@<vendor>'");
        }

        return toRlmProduct(parts[0]);
    }

    protected static String translateComponentIdToRlmProductName(final String componentId)
    {
        // For example, "hpc-support" becomes "hpc_support"; toLowerCase uses the default locale.
        final String rlmProduct = componentId.replace(" ", "_").replace("-", "_").toLowerCase();

        if (getLog().isDebugEnabled()) {
            getLog().debug("Translated componentId '" + componentId + "' to product '" + rlmProduct + "'.");
        }

        return rlmProduct;
    }

    protected static Log getLog()
    {
        return LogFactory.getLog(RlmProductMapper.class);
    }

}
