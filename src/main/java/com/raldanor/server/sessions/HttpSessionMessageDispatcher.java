package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.utils.Utils;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This class dispatches any HttpSession lifecycle event (session
 * creation and destruction) on the raldanor message bus.
 */
public class HttpSessionMessageDispatcher implements HttpSessionListener {

    /**
     * Each servlet session event becomes one bus message. A null session from the event throws in
     * the factory, so nothing is dispatched.
     */
    public void sessionCreated(final HttpSessionEvent evt) {
        bus().dispatch(HttpSessionChangeMessage.newCreateMessage(evt.getSession()));        
    }
    
    public void sessionDestroyed(final HttpSessionEvent evt) {
        bus().dispatch(HttpSessionChangeMessage.newDestroyMessage(evt.getSession()));
    }
    
    /**
     * The bus is looked up on every event rather than held.
     */
    MessageBus bus() {
        return Utils.locate(MessageBus.class);
    }
}
