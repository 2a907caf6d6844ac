package com.raldanor.metrics;

/**
 * StatsD client bound as a singleton by the Guice module; nothing sends metrics through it yet.
 */
public class StatsDClient {
}
