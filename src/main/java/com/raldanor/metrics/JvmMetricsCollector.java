package com.raldanor.metrics;

/**
 * Collector of the JVM metrics, bound as a singleton by the Guice module; nothing reads it yet.
 */
public class JvmMetricsCollector {
}
