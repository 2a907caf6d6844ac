/*
 * Holds the Slurm format string whose key=value tokens JobInfoParser.parse reads.
 */
@file:JvmName("JobInfoParserKt")

package com.raldanor.plugin.hpc.clustermanager.backend.slurm

const val SLURM_JOB_FORMAT = "F=%F i=%i u=%u k=%k P=%P m=%m d=%d t=%t N=%N V=%V S=%S C=%C a=%a Z=%Z r=%r"
