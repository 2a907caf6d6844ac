package com.raldanor.server.sessions;

import com.raldanor.common.messagebus.Message;

import javax.servlet.http.HttpSession;

/**
 * Describes HttpSession lifecycle events (e.g. creation and destruction).
 */
public final class HttpSessionChangeMessage extends Message {


    /**
     * Only the two factory methods below create instances, so each message carries one of these
     * constants.
     */
    public enum ChangeType {
        CREATED, DESTROYED;
    }

    /* The changed session */
    final HttpSession session;

    final ChangeType changeType;

    /**
     * Private constructor for the HttpSession change.
     *
     * @param type The change type
     * @param session The changed session
     */
    private HttpSessionChangeMessage( ChangeType type, HttpSession session ) {
        // A null session is rejected here. The type is not checked, but both factories pass a
        // constant, so it is never null.
        if ( session == null ) {
            throw new IllegalArgumentException( "Null session" ); //$NON-NLS-1$
        }
        changeType = type;
        this.session = session;
    }

    /**
     * Creates a new session create message
     * @param session The created session
     * @return a new message object
     */
    public static HttpSessionChangeMessage newCreateMessage( HttpSession session ) {
        return new HttpSessionChangeMessage(ChangeType.CREATED, session);
    }

    /**
     * Creates a new session destroy message
     * @param session The destroyed session
     * @return a new message object
     */
    public static HttpSessionChangeMessage newDestroyMessage( HttpSession session ) {
        return new HttpSessionChangeMessage(ChangeType.DESTROYED, session);
    }

    /**
     * Returns the change type
     * @return The change type
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Returns the changed session
     * @return The changed session
     */
    public HttpSession getSession() {
        return session;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Appends the type and session to the base Message text.
        return super.toString()+": "+ //$NON-NLS-1$ 
                "type (" + changeType + "), "+ //$NON-NLS-1$ //$NON-NLS-2$
                "session (" + session + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
