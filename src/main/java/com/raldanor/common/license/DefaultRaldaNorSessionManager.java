package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.hazelcast.map.IMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * DefaultRaldaNorSessionManager is an implementation of {@link RaldaNorSessionManager} for managing RaldaNor HTTP sessions.
 * It helps in registering and unregistering HTTP sessions, managing session details for licensing, and invalidating sessions across multiple servers.
 */
public class DefaultRaldaNorSessionManager implements RaldaNorSessionManager, HttpSessionBindingListener {
  // Map to store HTTP sessions indexed by their external IDs.
  private final Map<String, HttpSession> httpSessionMap = new HashMap<>();

  // LicenseDataStructureProvider instance for managing data structures related to licensing.
  private final LicenseDataStructureProvider licenseDsp;

  // The shared session map for managing session details across different servers.
  private final IMap<String, SessionDetails> sessionMap;

  /**
   * Constructor to initialize {@code DefaultRaldaNorSessionManager} with a {@link LicenseDataStructureProvider}.
   *
   * @param licenseDsp The license data structure provider.
   */
  @Inject
  public DefaultRaldaNorSessionManager(LicenseDataStructureProvider licenseDsp) {
    // httpSessionMap is local and keyed by the outer id from SessionDetails.generateIdFrom.
    // sessionMap is shared and keyed by the raw session id.
    this.licenseDsp = licenseDsp;
    this.sessionMap = licenseDsp.getSessionMap();
  }

  @Override
  public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
    // No specific implementation for when a value is bound to a session.
  }

  /**
   * Registers an HTTP session, adding it to the session map and performing additional actions if necessary.
   *
   * @param session The HttpSession to register.
   */
  @Override
  public void registerSession(HttpSession session) {
    // Binding this listener as a session attribute makes the container call valueUnbound when the
    // session ends, which unregisters it.
    if(session.getAttribute(RaldaNorSessionManager.class.getName()) == null) {
      session.setAttribute(RaldaNorSessionManager.class.getName(),this);
    }
    final String outerId = SessionDetails.generateIdFrom(session.getId());
    if (!httpSessionMap.containsKey(outerId)) {
      httpSessionMap.put(outerId, session);
    }
    // Only the first registration of a session id stores details. Later calls leave the shared
    // entry untouched.
    if (!sessionMap.containsKey(session.getId())) {
      sessionMap.set(session.getId(), new SessionDetails(session));
      getLog().debug(String.format("Added session %s to the License Session table.", session.getId()));
    }
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent event) {
    final HttpSession session = event.getSession();
    unregisterSession(session.getId());
  }

  @Override
  public int getNumberOfHttpSessions() {
    return this.httpSessionMap.size();
  }

  /**
   * Unregisters an HTTP session by removing it from the session map and releasing associated licenses.
   *
   * @param sessionId The ID of the session to unregister.
   */
  private void unregisterSession(final String sessionId) {
    httpSessionMap.remove(SessionDetails.generateIdFrom(sessionId));
    try {
      // The per-key lock makes releasing licenses and deleting the entry one step for this
      // session. The unlock in finally runs even if the release throws.
      sessionMap.lock(sessionId);
      Utils.locate(LicenseManager.class).releaseSessionLicenses(sessionId);
      sessionMap.delete(sessionId);
      getLog().debug(String.format("Removed session %s from the License Session table.", sessionId));
    } finally {
      sessionMap.unlock(sessionId);
    }
  }

  /**
   * get the details of the sessions owned by those users associated with the license
   * @return details of the sessions owned by those users associated with the license
   */
  @Override
  public SessionDetailsList getSessionList() {
    SessionDetailsList sessionInfoList = new SessionDetailsList();

    // Only sessions whose details are of user type are listed.
    this.sessionMap
        .values()
        .stream()
        .filter(SessionDetails::isUserType)
        .forEach(sessionInfoList::add);

    return sessionInfoList;
  }

  @Override
  public boolean invalidate(String efSessionId) {
    if (Utils.isVoid(efSessionId)) {
      return false;
    }
    boolean result = true;

    try {
      // If the task fails, is interrupted or gives no answer within 120 seconds, the session's
      // details are released here and false is returned.
      licenseDsp.execute(new InvalidateSessionTask(efSessionId), 120, TimeUnit.SECONDS);
    } catch (InterruptedException | ExecutionException | TimeoutException exc) {
      getLog().error("Error invalidating the session (" + efSessionId + ")", exc);
      forceReleaseSessionDetails(efSessionId);
      result = false;
    }

    // When configured server addresses exist and the member count differs from them, some servers
    // may not have run the task. The details are then released here anyway, and the result stays
    // true.
    if (result && !Utils.getServersAddresses().isEmpty() && licenseDsp.getMembers().size() != Utils.getServersAddresses().size()) {
      forceReleaseSessionDetails(efSessionId);
    }

    return result;
  }

  /**
   * If it is not possible to invalidate the session across the EF cluster, the matching session is unregistered
   * from the local server, releasing its licenses.
   *
   * @param efSessionId the ID of the session to invalidate.
   */
  private void forceReleaseSessionDetails(String efSessionId) {
    // Matches on the details' id, which is the outer id, but unregisters by the map key, which is
    // the raw id. Only the first match is removed.
    for (Map.Entry<String, SessionDetails> entry : sessionMap.entrySet()) {
      if (efSessionId.equals(entry.getValue().getId())) {
        getLog().warn(String.format("Removing from the local server the session %s", entry.getValue()));
        unregisterSession(entry.getKey());
        break;
      }
    }
  }

  /**
   * Invalidates local sessions based on the provided Raldanor id.
   *
   * This method is responsible for invalidating local sessions
   * associated with the specified Raldanor id.
   *
   * @param efSessionId The RaldaNor session id for which local sessions should be invalidated.
   */
  private void invalidateLocal(String efSessionId) {
    // Looked up by outer id. Invalidating the session fires valueUnbound, which unregisters it and
    // releases its licenses.
    final HttpSession session = httpSessionMap.get(efSessionId);
    if (session != null) {
      session.invalidate();
      getLog().debug(String.format("Session %s, external id %s has been invalidated",session.getId(),efSessionId));
    } else {
      getLog().debug(String.format("Session with external id %s does not exist on this server.",efSessionId));
    }
  }

  /**
   * Represents a task responsible for invalidating an HTTP session based on the provided external session ID.
   */
  public static class InvalidateSessionTask implements Callable<Void>, Serializable {

    /**
     * The task is Serializable, so its only state is this String id.
     */
    private final String efSessionId;

    /**
     * Constructs an instance of {@code InvalidateSessionTask}.
     *
     * @param efSessionId the ID of the session to invalidate.
     */
    InvalidateSessionTask(String efSessionId) {
      this.efSessionId = efSessionId;
    }

    /**
     * Invalidates the RaldaNor session based on the provided external ID.
     *
     * @return null as there is no return value.
     * @throws Exception if an unexpected error occurs during session invalidation.
     */
    @Override
    public Void call() throws Exception {
      getLog().debug(String.format("Invalidating session with external id '%s'",efSessionId));
      // Resolved on the server that runs the task. The cast requires the bound
      // RaldaNorSessionManager to be this class.
      final DefaultRaldaNorSessionManager sessionManager = (DefaultRaldaNorSessionManager) Utils.locate(RaldaNorSessionManager.class);
      sessionManager.invalidateLocal(efSessionId);
      return null;
    }

    private Log getLog() {
      return LogFactory.getLog(getClass()); // Obtain a logger for this class
    }
  }

  private Log getLog() {
    return LogFactory.getLog(this.getClass());
  }
}
