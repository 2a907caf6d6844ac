/*
 * Static gatekeeping helpers that decide whether a user may read or write spoolers and their
 * metadata, run services or act as another user, and read admin or privileged settings. Each check
 * first rejects a null user. Where spoolers are involved, it then tries ownership or guest rules,
 * and otherwise falls back to an ACL decision from the AuthorizationManager that Utils locates.
 * Check methods refuse by throwing UnauthorizedOperationException. Filter methods return only the
 * metadata the user may read, and the boolean helpers return the raw decision.
 */
package com.raldanor.acl;

import com.raldanor.common.User;
import com.raldanor.common.service.MetadataInfo;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class  AuthorizationChecks {

    /**
     * Each constant is a "simple" ACL with "allow" priority whose pattern is a comma-joined list.
     * Here format yields "allow-to[applications:admin], allow-to[vdi:admin], admin-only,
     * view-all-spoolers, manage-all-spoolers", and the other constants append their own extra
     * entries to the same admin prefix.
     */
    static final ApplyACLInfo SPOOLER_READ_ALLOW_ACL =
            new ApplyACLInfo(String.format("%s, %s, %s", "allow-to[applications:admin], allow-to[vdi:admin], admin-only", "view-all-spoolers", "manage-all-spoolers"), "simple", "allow");
    static final ApplyACLInfo SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL =
            new ApplyACLInfo(String.format("%s, %s", "allow-to[applications:admin], allow-to[vdi:admin], admin-only", "run-os-action-as-user"), "simple", "allow");
    static final ApplyACLInfo SERVICE_RUN_AS_USER_ALLOW_ACL =
            new ApplyACLInfo(String.format("%s, %s", "allow-to[applications:admin], allow-to[vdi:admin], admin-only", "run-as-user"), "simple", "allow");
    static final ApplyACLInfo SPOOLER_WRITE_ALLOW_ACL =
            new ApplyACLInfo(String.format("%s, %s", "allow-to[applications:admin], allow-to[vdi:admin], admin-only", "manage-all-spoolers"), "simple", "allow");
    static final ApplyACLInfo PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL =
            new ApplyACLInfo(String.format("%s, %s", "allow-to[applications:admin], allow-to[vdi:admin], admin-only", "read-privileged-configuration"), "simple", "allow");
    /**
     * Holds only the shared admin prefix, with no extra permission name appended as in the
     * constants above.
     */
    static final ApplyACLInfo ADMIN_ONLY_ACL =
            new ApplyACLInfo("allow-to[applications:admin], allow-to[vdi:admin], admin-only", "simple", "allow");

    private AuthorizationChecks() {
    }

    /**
     * Looked up anew on each call with nothing cached here, so each check uses whatever instance
     * Utils returns at that moment.
     */
    private static AuthorizationManager authorizationManager() {
        return Utils.locate(AuthorizationManager.class);
    }

    /**
     * Read is granted to the owner or to a named guest without consulting the ACL. Anyone else
     * needs SPOOLER_READ_ALLOW_ACL with action "read", or an exception naming the user is thrown.
     */
    public static void checkReadAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws UnauthorizedOperationException {

        // Must come first because the ownership and guest tests below dereference the user.
        checkUserNull(currentUser);

        // owners, or explicitly authorized users can ready a spooler
        if (spooler.belongsTo(currentUser) || spooler.hasGuest(currentUser.getUsername())) {
            return;
        }

        // otherwise only ADMIN or Users with (READ_ALL_SPOOLERS, MANAGE_ALL_SPOOLERS) permissions can read a spooler
        if (!authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    /**
     * Non-throwing form of the fallback read test; it takes a bare username, so no null-user guard
     * applies here.
     */
    public static boolean isAllowedToReadAllSpoolers(String username) {
        return authorizationManager().check(SPOOLER_READ_ALLOW_ACL, username, "read");
    }

    /**
     * Shared guard: a missing user counts as unauthorized instead of reaching checks that would
     * dereference it.
     */
    private static void checkUserNull(final User currentUser) throws UnauthorizedOperationException {
        if (currentUser == null) {
            throw new UnauthorizedOperationException("Cannot check authorization to perform the requested operation since it is not possible to retrieve the current user");
        }
    }

    /**
     * Unlike reading, guests get no write access: only the owner, or a user passing
     * SPOOLER_WRITE_ALLOW_ACL with "write", gets through.
     */
    public static void checkWriteAuthorizationOnSpooler(final User currentUser, final Spooler spooler) throws UnauthorizedOperationException {
        checkUserNull(currentUser);

        // owners can write a spooler
        if (spooler.belongsTo(currentUser)) {
            return;
        }

        // otherwise only ADMIN or Users with MANAGE_ALL_SPOOLERS permissions can write a spooler
        if (!authorizationManager().check(SPOOLER_WRITE_ALLOW_ACL, currentUser.getUsername(), "write")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    /**
     * Three tiers in order: the owner reads everything, then canReadMetadata decides for this key,
     * then the all-spoolers read ACL is tried.
     */
    public static void checkReadAuthorizationOnSpoolerMetadata(final User currentUser, final Spooler spooler, final String metadataKey) throws UnauthorizedOperationException {

        checkUserNull(currentUser);

        // owners can read all metadata
        if (spooler.belongsTo(currentUser)) {
            return;
        }

        //if not metadata with this key or the known metadata is  visible to the user then it can be read
        if (canReadMetadata(currentUser, spooler, spooler.getMetadata(metadataKey))) {
            return;
        }

        // otherwise only ADMIN or Users with (READ_ALL_SPOOLERS, MANAGE_ALL_SPOOLERS) permissions can read a spooler
        if (!authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", currentUser));
        }
    }

    /**
     * Null metadata counts as readable. Otherwise the user must be a guest and the metadata must
     * be visible to that guest's entry, so a non-guest gets false here.
     */
    private static boolean canReadMetadata(final User currentUser, final Spooler spooler, final Spooler.Metadata metadata) {
        if (metadata == null) {
            return true;
        }
        return spooler.hasGuest(currentUser.getUsername())
                && metadata.isVisibleTo(spooler.getGuest(currentUser.getUsername())
        );
    }

    /**
     * Guards running OS actions as another user; only the ACL decides, with no ownership shortcut.
     */
    public static void checkRunAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);
        // only ADMIN or Users with RUN_OS_ACTION_AS_USER permissions
        // can execute a service as a different user than himself
        if (!authorizationManager().check(SERVICE_RUN_OS_ACTION_AS_USER_ALLOW_ACL, user.getUsername(), "execute")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * The service supplies its own ACL info, so who passes depends entirely on that service's
     * configuration.
     */
    public static void checkExecuteAuthorizationOnService(final User user, final ServiceInfo serviceInfo) throws UnauthorizedOperationException {
        checkUserNull(user);
        // if user violates the service allowed_users or not_allowed_users list an exception is thrown
        if (!authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "execute")) {
            throw new UnauthorizedOperationException(String.format("User (%s) not unauthorized to execute service (%s)", user, serviceInfo.getServiceId()));
        }
    }

    /**
     * Same shape as checkRunAsUserAuthorization, but evaluated against the run-as-user ACL.
     */
    public static void checkExecuteAsUserAuthorization(final User user) throws UnauthorizedOperationException {
        checkUserNull(user);
        // only ADMIN or Users with RUN_AS_USER permissions
        // can execute a  service as a different user than himself
        if (!authorizationManager().check(SERVICE_RUN_AS_USER_ALLOW_ACL, user.getUsername(), "execute")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * Two gates in order: the service ACL must pass before the key's own metadata ACL is
     * consulted. A key with no metadata info needs only the first gate.
     */
    public static void checkReadAuthorizationOnServiceMetadata(User user, ServiceInfo serviceInfo, String metadataKey) throws UnauthorizedOperationException {
        checkUserNull(user);
        // if user violates the service allowed_users or not_allowed_users list an exception is thrown
        if (!authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "read")) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
        // if the service metadata allowed_users or not_allowed_users list forbids then an exception is thrown
        MetadataInfo metadataInfo = serviceInfo.getMetadata(metadataKey);
        if (metadataInfo != null) {
            if (!authorizationManager().check(metadataInfo.applyACLInfo(), user.getUsername(), "read")) {
                throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
            }
        }
    }

    /**
     * The enum constant's name() becomes the action string given to the ACL.
     */
    public static void checkAdminAuthorization(User user, ScriptletEnvironment.AclAction action) throws UnauthorizedOperationException {
        checkUserNull(user);
        if (!authorizationManager().check(ADMIN_ONLY_ACL, user.getUsername(), action.name())) {
            throw new UnauthorizedOperationException(String.format("User (%s) attempted to perform an unauthorized operation", user));
        }
    }

    /**
     * Needs the privileged-configuration ACL with "read"; there is no ownership shortcut.
     */
    public static void checkReadPrivilegedConfiguration(User currentUser) throws UnauthorizedOperationException {
        checkUserNull(currentUser);
        if (!authorizationManager().check(PRIVILEGED_CONFIGURATION_READ_ALLOW_ACL, currentUser.getUsername(), "read")) {
            throw new UnauthorizedOperationException(String.format("User (%s) is not authorized to read EF Portal privileged configuration settings", currentUser));
        }
    }

    /**
     * Unlike the check methods, a null user yields an empty list, not an exception. The owner or
     * an all-spoolers reader gets the collection exactly as the spooler returns it, a guest gets a
     * filtered copy, and anyone else gets an empty list.
     */
    public static Collection<Spooler.Metadata> filterReadableSpoolerMetadata(final User currentUser, final Spooler spooler, Log log) {

        if (currentUser == null) {
            log.debug("User is null, returning empty list");
            return Collections.<Spooler.Metadata>emptyList();
        }

        //if the user owns the spooler return all metadata
        if (spooler.belongsTo(currentUser)) {
            log.debug("User owns spoolers, returning all metadata");
            return spooler.getAllMetadata();
        }
        if (authorizationManager().check(SPOOLER_READ_ALLOW_ACL, currentUser.getUsername(), "read")) {
            log.debug("User can read all spoolers, returning all metadata");
            return spooler.getAllMetadata();
        }

        if (spooler.hasGuest(currentUser.getUsername())) {
            // Copied into a local list so removeIf works on that copy and leaves the spooler's own
            // collection as it was.
            List<Spooler.Metadata> filteredMetadata = new LinkedList<>(spooler.getAllMetadata());
            // Keeps each entry that canReadMetadata accepts for this guest.
            filteredMetadata.removeIf(metadata -> !canReadMetadata(currentUser, spooler, metadata));
            log.debug("User is a guest, returning accessible metadata");
            return filteredMetadata;
        }
        return Collections.<Spooler.Metadata>emptyList();
    }


    /**
     * A user failing the service ACL sees nothing. Otherwise each metadata item is kept only if
     * its own ACL allows "read", and iteration order is preserved.
     */
    public static Collection<MetadataInfo> filterReadableServiceMetadata(final User user, final ServiceInfo serviceInfo, Log log) {

        if (user == null) {
            log.debug("User is null, returning empty list");
            return Collections.<MetadataInfo>emptyList();
        }
        // check read permissions on the service
        if (!authorizationManager().check(serviceInfo.applyACLInfo(), user.getUsername(), "read")) {
            log.debug("User CANNOT read metadata, returning empty list");
            return Collections.<MetadataInfo>emptyList();
        }

        // return or not return the metadata if the metadata allowed_users/not_allowed_users exclude the user
        List<MetadataInfo> filteredMetadata = new LinkedList<>();
        Iterator<MetadataInfo> iterator = serviceInfo.metadata();
        while (iterator.hasNext()) {
            MetadataInfo metadataInfo = iterator.next();
            if (authorizationManager().check(metadataInfo.applyACLInfo(), user.getUsername(), "read")) {
                filteredMetadata.add(metadataInfo);
            }
        }
        log.debug(String.format("User %s can read metadata\n%s", user.getUsername(), filteredMetadata));
        return filteredMetadata;
    }

    /**
     * Builds an ad hoc "simple" ACL from a raw pattern and priority. The second overload takes the
     * manager explicitly, so a caller can supply an instance other than the located one.
     */
    public static boolean checkAuthorization(String username, String acl, String action, String priority) {
        return checkAuthorization(username, acl, action, priority, authorizationManager());
    }

    public static boolean checkAuthorization(String username, String acl, String action, String priority, AuthorizationManager authorizationManager) {
        final ApplyACLInfo applyACLInfo = new ApplyACLInfo(acl, "simple", priority);
        return authorizationManager.check(applyACLInfo, username, action);
    }
}
