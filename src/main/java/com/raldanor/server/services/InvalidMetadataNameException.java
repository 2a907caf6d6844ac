/*
 * Reports a metadata entry whose attribute name is invalid, naming the attribute and the service
 * in its message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.MetadataInfo;

class InvalidMetadataNameException extends IllegalArgumentException {

    InvalidMetadataNameException(String serviceId, MetadataInfo metadata) {
        super("Metadata [id: " + metadata.attribute() +
                "] inside service [id: " +
                serviceId +
                "] has an invalid name");
    }
}
