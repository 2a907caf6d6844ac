/*
 * RaldaNor variant whose getVersion always reports the fixed edition string "pro".
 */
package com.raldanor.server.repository.pro;

import com.raldanor.server.repository.AbstractRaldaNor;

public final class RaldaNor
extends AbstractRaldaNor {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersion() {
        return "pro";
    }


}
