/*
 * Checked exception for a trigger that cannot be built; package-private constructors mean only
 * code in this package creates it.
 */
package com.raldanor.scheduler;

public class InvalidTriggerExcepion extends Exception {

    private static final long serialVersionUID = 3291478662597110760L;

    /*default*/ InvalidTriggerExcepion() {
        this("Invalid Trigger");
    }

    /*default*/ InvalidTriggerExcepion(String message) {
        super(message);
    }

    /*default*/ InvalidTriggerExcepion(String message, Throwable cause) {
        super(message, cause);
    }

    /*default*/ InvalidTriggerExcepion(Throwable cause) {
        super(cause);
    }
}
