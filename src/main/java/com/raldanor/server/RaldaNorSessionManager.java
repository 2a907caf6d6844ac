/*
 * Declares session tracking operations: listing session details, counting HTTP sessions,
 * registering a session and invalidating one by ID.
 */
package com.raldanor.server;

import com.raldanor.common.license.SessionDetailsList;

import javax.servlet.http.HttpSession;

public interface RaldaNorSessionManager {

	public SessionDetailsList getSessionList();

	public int getNumberOfHttpSessions();

	public void registerSession(final HttpSession session);

	public boolean invalidate(final String sessionId);

}
