package com.raldanor.common.strategy.scriptlet;

/**
 * A {@code Runnable} type representing a scriptlet to be run, that supplies an additional
 * {@code getValue()} method, that returns the scriptlet result.
 */
public interface ScriptletRunnable extends Runnable {

    /**
     * Returns the value that is calculated by the referenced scriptlet.
     * <p/>
     * <p>This method should be called only once the scriptlet has been run,
     * according to {@link Runnable#run()}.</p>
     *
     * @return value returned by the scriptlet, if any, null otherwise.
     */
    Object getValue();
}
