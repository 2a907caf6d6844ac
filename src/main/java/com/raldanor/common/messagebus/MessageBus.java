/*
 * Contract for registering receivers by message class and dispatching messages to them.
 */
package com.raldanor.common.messagebus;

public interface MessageBus {

	void registerReceiver(Class<? extends Message> type, MessageReceiver receiver);

	void dispatch(Message message);

}
