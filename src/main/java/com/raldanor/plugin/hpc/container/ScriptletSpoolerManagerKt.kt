/*
 * Defines the spooler status metadata key, and JvmName gives Java callers a facade class named
 * ScriptletSpoolerManagerKt.
 */
@file:JvmName("ScriptletSpoolerManagerKt")

package com.raldanor.plugin.hpc.container

const val EF_SPOOLER_STATUS = "EF_SPOOLER_STATUS"
