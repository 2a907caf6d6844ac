/*
 * Lists two entity kinds, CLUSTER and APPLICATION, carrying no other data.
 */
package com.raldanor.plugin.hpc.common.model

/**
 * Entity type
 */
enum class Entity {
    CLUSTER,
    APPLICATION
}
