/*
 * Unchecked exception for a rejected option value. Its message names the option and adds the label
 * when one is set, for example "Invalid value for option 'size' with label 'Size'.".
 */
package com.raldanor.server.services;

import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.utils.Utils;

public class OptionValidationException extends IllegalArgumentException {
    OptionValidationException (OptionInfo option) {
        super(String.format("Invalid value for option '%s'%s.", option.name(),
            getLabelMessage(option)));
    }

    private static String getLabelMessage(OptionInfo option) {
        return !Utils.isVoid(option.label()) ?
            String.format(" with label '%s'", option.label()) : "";
    }
}
