/*
 * Receivers are ordered and compared by identity hash code, which lets the bus keep them in sorted
 * sets. Two receivers are equal exactly when compareTo returns zero.
 */
package com.raldanor.common.messagebus;

public abstract class MessageReceiver implements Comparable<MessageReceiver> {

	abstract public void receive(Message message);

	@Override
	public int compareTo(final MessageReceiver o) {
		return this.hashCode() - o.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof MessageReceiver) {
			return compareTo((MessageReceiver) obj) == 0;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

}
