package com.raldanor.metrics;

/**
 * Collector of the licence metrics, bound as a singleton by the Guice module; nothing reads it yet.
 */
public class LicenseMetricsCollector {
}
