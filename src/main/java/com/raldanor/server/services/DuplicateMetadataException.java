/*
 * Reports that a service defines the same metadata attribute twice, naming the attribute and the
 * service in its message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.MetadataInfo;

class DuplicateMetadataException extends IllegalArgumentException {

    DuplicateMetadataException(String serviceName, MetadataInfo metadata) {
        super("Duplicate metadata [id: " + metadata.attribute() +
                "] inside service [id: " +
                serviceName +
                "]");
    }
}
