package com.raldanor.rest.system;

import java.util.Arrays;

/**
 * Describes a service input parameter, requested from a client. A service input parameter can have
 * zero or more value/s. If the service is a 'plain' one all submission parameters will have only
 * one value. If the service is a multiple one, its build according the 'ef:multiple.input' semantic
 * (see EF documentation.)
 *
 *
 */
public class ServiceParam {

    /**
     * Parameter name
     */
    private String name;

    /**
     * Parameter values
     */
    private String[] values;

    /**
     * @return a human readable object description.
     */
    @Override
    public String toString() {
        // Arrays.toString renders the values as "[a, b]" and a null array as "null", e.g.
        // ServiceParam[color=[red, blue]].
        return String.format("ServiceParam[%s=%s]", this.name, Arrays.toString(this.values));
    }

    /**
     * @return input parameter name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the list of values associated with this option.
     */
    public String[] getValues() {
        return this.values;
    }

}
