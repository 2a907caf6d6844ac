/*
 * Reports a service URI that is defined more than once.
 */
package com.raldanor.server.services;

class DuplicateServiceException extends IllegalArgumentException {

    DuplicateServiceException(String serviceURI) {
        super("Duplicate service [id: " + serviceURI + "]");

    }
}
