/*
 * Serves the shared Version constant through the JMX management interface.
 */
package com.raldanor.server.jmx;

import com.raldanor.common.utils.Version;

public class RaldaNor implements RaldaNorMXBean {

    @Override
    public String getVersion() {

        return Version.VERSION;
    }

}
