/*
 * Reports that a service defines two options with the same name, naming both the option and the
 * service in its message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;

class DuplicateOptionException extends IllegalArgumentException {

    DuplicateOptionException(String serviceName, OptionInfo optionInfo) {
        super("Duplicate option [id: " + optionInfo.name() +
                "] inside service [id: " +
                serviceName +
                "]");
    }
}
