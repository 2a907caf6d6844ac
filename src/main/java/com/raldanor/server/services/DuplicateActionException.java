/*
 * Reports that a service defines two actions with the same name, naming both the action and the
 * service in its message.
 */
package com.raldanor.server.services;

import com.raldanor.common.service.ActionInfo;

class DuplicateActionException extends IllegalArgumentException {

    DuplicateActionException(String serviceName, ActionInfo actionInfo) {
        super("Duplicate action [id: " + actionInfo.name() +
                "] inside service [id: " +
                serviceName +
                "]");
    }
}
