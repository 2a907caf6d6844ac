package com.raldanor.plugin.hpc.common.model

/**
 * Exception thrown when an entity is not found
 */
class EntityNotFoundException(entity: String, entityId: String) : Exception("$entity $entityId not found")
