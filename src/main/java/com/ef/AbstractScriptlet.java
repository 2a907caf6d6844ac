/*
 * Gives each scriptlet subclass one shared ScriptletEnvironment and reads named values from that
 * environment's Properties. A value can be read plain, with a default, or as required, where a
 * void value raises an EFErrorException.
 */
package com.ef;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

/**
 * Base class of the scriptlets: keeps the scriptlet environment and reads the
 * service properties (options, plug-in and server environment) from it.
 */
public abstract class AbstractScriptlet {

    private final ScriptletEnvironment raldanor;

    protected AbstractScriptlet(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    protected final ScriptletEnvironment raldanor() {
        return raldanor;
    }

    protected final String getProperty(final String name) {
        return raldanor.getEnvironment().getProperty(name);
    }

    protected final String getProperty(final String name, final String defaultValue) {
        return raldanor.getEnvironment().getProperty(name, defaultValue);
    }

    /**
     * A value that EfUtils.isVoid rejects fails with a "Missing Property" error that names the
     * property, so callers get either a usable value or an exception and never have to check for
     * void themselves.
     */
    protected final String getRequiredProperty(final String name) throws EFErrorException {
        final String value = getProperty(name);
        if (EfUtils.isVoid(value)) {
            throw new EFErrorException("Missing Property", String.format("Required property (%s) is not set.", name));
        }
        return value;
    }
}
