/*
 * Delivers each message to the receivers registered for its exact runtime class, so a subclass
 * message does not reach receivers registered under its parent type. Registration is synchronized,
 * and receivers sit in ConcurrentSkipListSets ordered by MessageReceiver.compareTo. Dispatch reads
 * the map without locking.
 */
package com.raldanor.common.messagebus;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class DefaultMessageBus implements MessageBus {

	private final Map<Class<? extends Message>, Set<MessageReceiver>> itsMap = new HashMap<Class<? extends Message>, Set<MessageReceiver>>();

	@Override
	public synchronized void registerReceiver(final Class<? extends Message> type, final MessageReceiver receiver) {
		Set<MessageReceiver> receiverSet = itsMap.get(type);
		if (receiverSet == null) {
			// The skip-list set keeps its receivers in compareTo order, and adding an equal
			// receiver again changes nothing.
			receiverSet = new ConcurrentSkipListSet<MessageReceiver>();
			itsMap.put(type, receiverSet);
		}

		receiverSet.add(receiver);
	}

	@Override
	public void dispatch(final Message message) {
		final Set<MessageReceiver> receiverSet = itsMap.get(message.getClass());
		if (receiverSet != null) {
			getLog().debug("Dispatching message (" + message + ")...");
			for (final MessageReceiver receiver : receiverSet) {
				try {
					receiver.receive(message);
				} catch (final Throwable t) {
					getLog().warn("Error dispatching message (" + message + ") to receiver (" + receiver + ")", t);
				}
			}
			getLog().debug("Dispatched message (" + message + ")");
		}
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}

}
