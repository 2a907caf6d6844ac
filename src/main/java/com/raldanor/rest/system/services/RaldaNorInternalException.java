package com.raldanor.rest.system.services;

/**
 * Signals internal error conditions
 *
 *
 */
public class RaldaNorInternalException extends ServiceDiscoveryExceptionBase {

    /**
     * Error output
     */
    private String output = null;

    /**
     * Public constructor
     *
     * @param message the exception message
     */
    public RaldaNorInternalException(final String message) {
        this(message, "");
    }

    /**
     * Public constructor
     *
     * @param message the exception message
     * @param theOutput the RaldaNor output
     */
    public RaldaNorInternalException(final String message, final String theOutput) {
        super(message);
        // Every constructor sets output, so it is null only when null is passed or set later.
        this.setOutput(theOutput);
    }

    /**
     * Sets the EF output
     *
     * @param theOutput
     */
    public void setOutput(final String theOutput) {
        this.output = theOutput;
    }

    /**
     * @return the EF output
     */
    public String getOutput() {
        return this.output;
    }

}
