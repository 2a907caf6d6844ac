/*
 * Registers one RaldaNor MXBean with the JVM's platform MBean server under a fixed object name, so
 * JMX clients can read the version it reports.
 */
package com.raldanor.server.jmx;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public class JMXServer {
    
    public static void init() {
        
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name;
        try {
            name = new ObjectName("com.raldanor.server.jmx:type=RaldaNor");
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
        }
        final RaldaNor mbean = new RaldaNor();
        try {
            // A second call to init fails here with InstanceAlreadyExistsException, which is
            // rethrown unchecked, because the name is already registered.
            mbs.registerMBean(mbean, name);
        } catch (final InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException e) {
            throw new RuntimeException(e);
        }

    }
}
