/*
 * Names the scheduler kinds as an enum with exactly two values.
 */
package com.raldanor.plugin.hpc.clustermanager

enum class Scheduler {
    SLURM,
    UNKNOWN;
}
