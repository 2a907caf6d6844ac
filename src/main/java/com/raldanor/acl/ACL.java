package com.raldanor.acl;

import com.raldanor.acl.condition.Condition;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the lists used to grant or deny access for users to services.
 */
class ACL {

    /**
     * Directive names double as priority names. An ACL starts with deny priority.
     */
    static final String ACL_DIRECTIVE_ALLOW = "allow";
    static final String ACL_DIRECTIVE_DENY = "deny";

    static final String ACL_PRIORITY_ALLOW = ACL_DIRECTIVE_ALLOW;
    static final String ACL_PRIORITY_DENY = ACL_DIRECTIVE_DENY;
    static final String ACL_PRIORITY_DEFAULT = ACL_PRIORITY_DENY;

    static final String PARAM_PREFIX = "@";

    /**
     * Maps which user/group allowed for a given service
     */
    private final Map<String, List<String>> allowedMap = new HashMap<>();

    /**
     * Maps which user/group denied for a given service
     */
    private final Map<String, List<String>> deniedMap = new HashMap<>();

    /**
     * the ID of the resource
     */
    private final String id;

    private final String[] parameterNames;

    private String description;

    private String priority = ACL_PRIORITY_DENY;

    private Condition condition;

    /**
     * Flag is set to true whenever an error is detected during parsing.
     */
    private boolean hasErrors = false;

    /**
     * Messages detailing any parsing errors.
     */
    private final StringBuilder errorMessages = new StringBuilder();

    ACL(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Null id");
        }
        getLog().debug("id (" + id + ")");

        final String[] tokens = parseIdWithParams(id);

        this.id = tokens[0];

        parameterNames = new String[tokens.length - 1];

        for (int i = 1; i < tokens.length; i++) {
            parameterNames[i - 1] = PARAM_PREFIX + tokens[i];
        }
    }

    static String[] parseIdWithParams(String aclIdWithParams) {
        // Any run of commas, spaces or square brackets separates the tokens.
        return aclIdWithParams.split("[, \\[\\]]+");
    }

    Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Returns the ACL id.
     */
    String id() {
        return id;
    }


    private boolean checkPriority(String priority) {
        return ACL_PRIORITY_ALLOW.equals(priority) || ACL_PRIORITY_DENY.equals(priority);
    }


    /**
     * An unrecognised value keeps the current priority, which is deny unless an earlier call
     * changed it.
     */
    public void setPriority(String priority) {

        if (checkPriority(priority)) {
            this.priority = priority;
        } else {
            getLog().warn(this + ": using default priority since (" + priority + ") isn't recognized");
        }

    }

    /**
     * Grant the access to a single user or group the service.
     *
     * @param username -
     *                 the name of the group.
     * @param action   -
     *                 the given action (services)
     */
    void setAllow(final String username, final String action) {

        // A void username or a null action is ignored.
        if (Utils.isVoid(username) || (action == null)) {
            return;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("username (" + username + "), action (" + action + ")");
        }

        setMap(username, action, ACL_DIRECTIVE_ALLOW);

    }

    /**
     * Deny the access to a single user or group to the service.
     *
     * @param username -
     *                 the name of the group.
     * @param action   -
     *                 the given action (services)
     */
    void setDeny(final String username, final String action) {
        if (getLog().isDebugEnabled()) {
            getLog().debug("username (" + username + "), action (" + action + ")");
        }

        setMap(username, action, ACL_DIRECTIVE_DENY);
    }

    private void setMap(final String username, final String action, final String ACLDirective) {
        // Check to see that username not already set for this action
        final List<String> usersMapped = getActorsMapped(action, ACLDirective);

        // Duplicate actors are not added; the list is created on first use.
        if (!usersMapped.contains(username)) { // Only set if not in set
            usersMapped.add(username);
        }
    }

    private boolean isAllowed(final ActorProvider actorProvider, final String username,
                              final String action, final Map<String, String> params) {
        boolean result = false;
        try {
            // check positive map
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_ALLOW, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action +
                    "),  acl (" + id + ") - Result (" + result + ")");
            }
        }
        return result;
    }

    private boolean isDenied(final ActorProvider actorProvider, final String username,
                             final String action, final Map<String, String> params) {
        boolean result = false;
        try {
            // check negative map
            result = isMapped(actorProvider, username, action, ACL_DIRECTIVE_DENY, params);
        } finally {
            if (getLog().isDebugEnabled()) {
                getLog().debug("username (" + username + "), action (" + action +
                    "),  acl (" + id + ") - Result (" + result + ")");
            }
        }
        return result;
    }

    /**
     * True when an entry names the user directly, or names an actor that has the user as a member.
     * Entries starting with "@" are first replaced by the matching call parameter.
     */
    private boolean isMapped(final ActorProvider actorProvider, final String username,
                             final String action, final String ACLDirective, final Map<String, String> params) {

        final List<String> actorsMapped = getActorsMapped(action, ACLDirective);

        if (getLog().isDebugEnabled()) {
            getLog().debug("Map (" + ACLDirective + "), action (" + action +
                "), usersMapped (" + actorsMapped + ")");
        }

        for (final String actorId : actorsMapped) {
            final String actualActorId = getActualActorId(actorId, params);
            if (actualActorId.equals(username)) {
                return true;
            } else {     // Check if username belongs to actor
                final ACLActor actor = actorProvider.getActor(actualActorId);
                if (actor != null && actor.hasMember(username)) {
                    return true;
                }
            }
        }

        return false;
    }

    private String getActualActorId(final String actorId, final Map<String, String> params) {
        final String actualActorId;
        if (actorId.startsWith(PARAM_PREFIX)) {
            actualActorId = params.get(actorId);
        } else {
            actualActorId = actorId;
        }
        return actualActorId;
    }

    private List<String> getActorsMapped(final String action, final String ACLDirective) {

        // An unknown directive yields an immutable empty list.
        List<String> actorsMapped = Collections.emptyList();
        if (ACL_DIRECTIVE_ALLOW.equals(ACLDirective)) {
            actorsMapped = getActorsAllowed(action);
        } else if (ACL_DIRECTIVE_DENY.equals(ACLDirective)) {
            actorsMapped = getActorsDenied(action);
        }
        return actorsMapped;
    }

    /**
     * Return if the given user is granted to execute the given service.
     *
     * @param username the name of the given user.
     * @param action   the action
     * @return true is user gets allowed on service
     */
    final boolean allow(final ActorProvider actorProvider, final String username,
                        final String action, final String... params) {

        // Checks run in this order: parse errors, parameter count, condition, then the lists.
        // Failing any of the first three refuses access whatever the lists say.
        if (checkErrors()
            || !checkParams(params)) {
            return false;
        }

        if (condition == null) {
            getLog().debug("condition is NULL");
        } else {
            getLog().debug("testing condition");
            if (!condition.evaluate()) {
                getLog().debug("condition evaluated FALSE");
                return false;
            }
        }

        boolean allow = false;
        final Map<String, String> paramValueMap = createParamValueMap(params);
        // setPriority only accepts these two values, so one branch always runs.
        if (priority.equals(ACL_PRIORITY_ALLOW)) {
            allow = allowAllowPriority(actorProvider, username, action, paramValueMap);
        } else if (priority.equals(ACL_PRIORITY_DENY)) {
            allow = allowDenyPriority(actorProvider, username, action, paramValueMap);
        }
        return allow;
    }

    boolean checkErrors() {
        if (hasErrors) {
            getLog().error(String.format("ACL (%s) has errors: ", id) + errorMessages);
            return true;
        }
        return false;
    }

    private boolean checkParams(final String[] params) {
        if (!checkParamsNumber(params)) {
            getLog().error(String.format(
                "ACL (%s) gets (%d) parameters but (%d) have been passed",
                id,
                parameterNames.length,
                params != null ? params.length : 0));
            return false;
        }
        return true;
    }

    private boolean checkParamsNumber(final String[] params) {
        // Null params are treated like zero params.
        return (params != null)
            ? (params.length == parameterNames.length)
            : (parameterNames.length == 0);
    }

    private Map<String, String> createParamValueMap(final String[] params) {
        final Map<String, String> paramsMap = new HashMap<>();
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // Values are matched by position: params[i] fills parameterNames[i]. checkParams
                // has already made the lengths equal.
                paramsMap.put(parameterNames[i], params[i]);
            }
        }
        return paramsMap;
    }

    /**
     * Return if the given user is granted to execute the given service.
     *
     * @param username -
     *                 the name of the given user.
     * @return true is user gets denied on service
     */
    protected final boolean deny(final ActorProvider actorProvider, final String username,
                                 final String action, final String... params) {
        // This is the exact negation of allow, so errors or a parameter-count mismatch count as
        // denied.
        return !allow(actorProvider, username, action, params);
    }

    /**
     * Return if the given user is granted to execute the given service with a priority
     * for allow
     *
     * @param username -
     *                 the name of the given user.
     * @return true if user gets allowed service
     */
    boolean allowAllowPriority(final ActorProvider actorProvider, final String username,
                               final String action, final Map<String, String> params) {
        // With allow priority, a user is allowed unless denied, and an allow entry overrides a
        // deny. Example: a user on both lists, or on neither, is allowed.
        if (getLog().isDebugEnabled()) {
            getLog().debug("username (" + username + "), action (" + action + ")");
        }

        if (!isDenied(actorProvider, username, action, params)) {
            return true;
        }

        return isAllowed(actorProvider, username, action, params);
    }

    /**
     * Return if the given user is granted to execute the given service with a priority
     * for deny
     *
     * @param username -
     *                 the name of the given user.
     * @return true if user gets allowed service
     */
    boolean allowDenyPriority(
        final ActorProvider actorProvider,
        final String username,
        final String action,
        final Map<String, String> params) {
        // With deny priority, the user must be on the allow list and not on the deny list. A user
        // on both lists, or on neither, is refused.
        if (getLog().isDebugEnabled()) {
            getLog().debug("username(" + username + "), action (" + action + ")");
        }
        if (!isAllowed(actorProvider, username, action, params)) {
            return false;
        }
        return !isDenied(actorProvider, username, action, params);
    }

    /**
     * Returns the list of actors allowed for this service
     *
     * @param action -
     *               the name of the service.
     */
    private List<String> getActorsAllowed(final String action) {
        return getList(action, allowedMap);
    }

    /**
     * Returns the list of actors denied for this service
     *
     * @param action -
     *               the name of the service.
     */
    private List<String> getActorsDenied(final String action) {
        return getList(action, deniedMap);
    }

    private List<String> getList(final String action, final Map<String, List<String>> map) {
        // Lookups store an empty list for an unseen action as a side effect.
        return map.computeIfAbsent(action, k -> new ArrayList<>());
    }

    @Override
    public String toString() {
        return "ACL (" + id() + ")";
    }


    /**
     * Internal method used to add the error message at parsing time.
     *
     * @param message the detailed error message
     */
    protected void addError(String message) {
        // This flag is never cleared, so every later allow call returns false.
        hasErrors = true;
        errorMessages.append(message).append('\n');
    }


    /**
     * paramRef must include the "@" prefix to match.
     */
    boolean hasParameter(String paramRef) {
        boolean found = false;
        int i = 0;
        while (!found && i < parameterNames.length) {
            found = parameterNames[i].equals(paramRef);
            i++;
        }
        return found;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

}
