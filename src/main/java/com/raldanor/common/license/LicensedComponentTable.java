package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class to store and retrieve licensed components.
 *
 */
public class LicensedComponentTable implements Iterable<LicensedComponent> {
    private static final Log itsLog = LogFactory.getLog(LicensedComponentTable.class.getName());

    /**
     * This <code>Map</code> hosts all licensed components registered so
     * far.
     */
    private static final Map<String, LicensedComponent> LICENSED_COMPONENTS =
            new HashMap<String, LicensedComponent>();

    /**
     * Registers a licensed component by its id.
     *
     * @param component The licensed component to register.
     */
    void register(LicensedComponent component) {
        // The map is static, so every table instance shares one registry. A second component with
        // the same id replaces the first.
        itsLog.info("Register EF Portal component (" + component.getId() + ")");
        LICENSED_COMPONENTS.put(component.getId(), component);
    }

    @Override
    public Iterator<LicensedComponent> iterator() {
        return LICENSED_COMPONENTS.values().iterator();
    }

    boolean isNotRegistered(String pluginId) {
        return !LICENSED_COMPONENTS.containsKey(pluginId);
    }

    /**
     * Empties the shared registry for all instances.
     */
    static void clearStaticFields() {
        LICENSED_COMPONENTS.clear();
    }
}
