package com.raldanor.common.strategy.globus;

import com.raldanor.common.strategy.os.UnixStrategy;

/**
 * A strategy for the RaldaNor GlobusDriver. The strategy does not
 * provide any particular specialization. It extends the base
 * <code>UnixStrategy</code>
 */
public class GlobusStrategy extends UnixStrategy {

	/**
	 * Builds a new <code>GlobusStrategy</code> instance.
	 * 
	 * @param context
	 *            A <code>String</code> containing a context
	 */
	public GlobusStrategy(String context) {
		// Adds no behaviour: script creation and execution come entirely from UnixStrategy.
		super(context);
	}
	
	/**
	 * overridden.
	 */
	public String toString() {
		return "GlobusStrategy";
	}
	
}
