/*
 * Pairs a metadata attribute with its value for ServiceInfo.metadata.
 */
package com.raldanor.model.service

interface MetadataInfo {
    val attribute: String
    val value: String
}
