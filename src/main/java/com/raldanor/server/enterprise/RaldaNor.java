package com.raldanor.server.enterprise;

import com.raldanor.server.repository.AbstractRaldaNor;

/**
 * System administration class.
 *
 *
 */
public final class RaldaNor extends AbstractRaldaNor {

    /**
     * Gets the RaldaNor version.
     *
     * @return The version of RaldaNor as a String.
     */
    @Override
    public String getVersion() {
        // An edition tag, not a numeric release version.
        return "ent";
    }

}
