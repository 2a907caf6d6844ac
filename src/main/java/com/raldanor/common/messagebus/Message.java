/*
 * Base type for bus messages; its runtime class is the key receivers register under.
 */
package com.raldanor.common.messagebus;

public abstract class Message {

	protected Message() {
	}

	@Override
	public String toString() {
		return "Message (" + this.getClass().getSimpleName() + ")";
	}

}
