/*
 * Reports an option whose name is invalid, naming both the option and the owning service in its
 * message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;

class InvalidOptionNameException extends IllegalArgumentException {

    InvalidOptionNameException(String serviceId, OptionInfo option) {
        super("Option [id: " +
                option.name() +
                "] inside service [id: "+
                serviceId +
                "] has an invalid name");
    }
}
