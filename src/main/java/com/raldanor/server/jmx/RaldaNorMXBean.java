/*
 * Management interface whose single read-only attribute, Version, JMX clients see.
 */
package com.raldanor.server.jmx;

import javax.management.MXBean;

@MXBean
public interface RaldaNorMXBean {

    String getVersion();
    
}
