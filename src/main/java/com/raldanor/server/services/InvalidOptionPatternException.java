/*
 * Reports an option whose validation pattern is not a valid regex. The text embeds the cause's
 * message, shown as "null" if it has none, and the cause stays chained.
 */
package com.raldanor.server.services;

public class InvalidOptionPatternException extends IllegalArgumentException {

    InvalidOptionPatternException(String optionId, String pattern, Exception cause) {
        super(String.format("Option [id: %s] has an invalid regex for the validation pattern [%s]: %s",
                optionId,
                pattern,
                cause.getMessage()),
                cause);
    }
}
