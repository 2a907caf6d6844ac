/*
 * Builds one AuthorizationManagerImpl for the class from an authorization.xconf written into a
 * temporary root. The tests then call check with ApplyACLInfo values to see how ACL and apply-acl
 * priorities combine. loadXconf writes the file and fills the staff group before building the
 * manager. It then binds the manager, a parser, a source factory and a proxy cluster provider
 * through EfRootFixture.
 */
package com.raldanor.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldanor.common.utils.EfRootFixture;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ACL evaluation from an authorization.xconf: ACL and apply-acl priorities, actors (with "*", nested actors and a
 * group of the user/group manager), and ACLs that are not defined.
 */
class AuthorizationManagerImplTest {
    /**
     * Actors: admins holds one user, ops nests admins, users holds every user through *, and
     * ugm:/staff loads groups named with a staff: prefix. ACLs: ops-only grants execute to ops,
     * not-bob has allow priority and one deny, read-all grants read to all, and devs-not-carol
     * allows a group but denies one member.
     */
    private static final String XCONF = "<ef:authorization xmlns:ef='http://www.raldanor.com/2000/RaldaNor'>"
            + "<ef:acl-actor-list><ef:acl-load-actors uri='ugm:/staff'/>"
            + "<ef:acl-actor id='admins'><ef:acl-member type='efuser'>alice</ef:acl-member></ef:acl-actor>"
            + "<ef:acl-actor id='ops'><ef:acl-member type='acl-actor'>admins</ef:acl-member></ef:acl-actor>"
            + "<ef:acl-actor id='users'><ef:acl-member type='efuser'>*</ef:acl-member></ef:acl-actor></ef:acl-actor-list>"
            + "<ef:acl-list><ef:acl id='ops-only'>" + rule("allow", "ops", "execute") + "</ef:acl>"
            + "<ef:acl id='not-bob'><ef:acl-priority>allow</ef:acl-priority>" + rule("deny", "bob", "execute") + "</ef:acl>"
            + "<ef:acl id='read-all'>" + rule("allow", "users", "read") + "</ef:acl>"
            + "<ef:acl id='devs-not-carol'>" + rule("allow", "staff:devs", "execute") + rule("deny", "carol", "execute") + "</ef:acl>"
            + "</ef:acl-list></ef:authorization>";

    @TempDir
    static Path aclRoot;

    private static AuthorizationManager manager;

    /**
     * Builds an acl-allow or acl-deny element that gives one actor one action.
     */
    private static String rule(String directive, String actor, String action) {
        return "<ef:acl-" + directive + "><ef:actor id='" + actor + "'><ef:action-list><ef:" + action + "/></ef:action-list></ef:actor></ef:acl-" + directive + ">";
    }

    @BeforeAll
    static void loadXconf() throws Exception {
        Files.writeString(Files.createDirectories(aclRoot.resolve("conf")).resolve("authorization.xconf"), XCONF);
        // The group is filled before the manager is built, and the second test changes it later.
        UserGroupManagerFactory.getEventBus("staff").setGroup("devs", List.of("carol", "dave"));
        manager = new AuthorizationManagerImpl(new ACLDatabase() {
            @Override
            String getEfRoot() {
                return aclRoot.toString();
            }

            @Override
            String getEfConfRoot() {
                return aclRoot.toString();
            }
        });
        // The proxy answers getMembers with an empty set and any other call with the string me.
        final Object cluster = Proxy.newProxyInstance(AuthorizationManagerImplTest.class.getClassLoader(),
                new Class<?>[] { DistributedDataStructureProvider.class }, (proxy, method, args) -> "getMembers".equals(method.getName()) ? new HashSet<String>() : "me");
        EfRootFixture.load(binder -> {
            binder.bind(DocParser.class).to(JAXPParser.class);
            binder.bind(SourceFactory.class).to(DefaultSourceFactory.class);
            binder.bind(AuthorizationManager.class).toInstance(manager);
            binder.bind(DistributedDataStructureProvider.class).toInstance((DistributedDataStructureProvider) cluster);
        });
    }

    private static boolean check(String select, String priority, String user, String action) {
        return manager.check(new ApplyACLInfo(select, "simple", priority), user, action);
    }

    @Test
    void appliesAclAndApplyAclPriorities() {
        // Under deny priority, alice is in admins, which ops nests, so execute passes. bob is not
        // in ops, and ops-only grants no read.
        assertEquals(List.of(true, false, false), List.of(check("ops-only", "deny", "alice", "execute"),
                check("ops-only", "deny", "bob", "execute"), check("ops-only", "deny", "alice", "read")));
        // not-bob has allow priority, so a user it does not deny passes and bob is refused.
        // read-all lets anyone read through the * actor.
        assertEquals(List.of(true, false, true), List.of(check("not-bob", "deny", "carol", "execute"),
                check("not-bob", "deny", "bob", "execute"), check("read-all", "deny", "anyone", "read")));
        // With two ACLs, apply-acl priority allow passes carol because not-bob allows her, while
        // deny refuses her because ops-only does not. alice passes under deny because both ACLs
        // allow her.
        assertEquals(List.of(true, false, true), List.of(check("ops-only,not-bob", "allow", "carol", "execute"),
                check("ops-only,not-bob", "deny", "carol", "execute"), check("ops-only,not-bob", "deny", "alice", "execute")));
        // An undefined ACL refuses even under allow priority, and it also refuses a list that
        // holds read-all.
        assertEquals(List.of(false, false), List.of(check("undefined", "allow", "alice", "execute"),
                check("read-all,undefined", "deny", "alice", "read")));
    }

    @Test
    void takesGroupsFromTheUserGroupManagerAndFollowsTheirChanges() {
        // dave is in devs and passes. carol is in devs but denied, and with no priority set on
        // this ACL the deny wins. erin is not in devs.
        assertEquals(List.of(true, false, false), List.of(check("devs-not-carol", "deny", "dave", "execute"),
                check("devs-not-carol", "deny", "carol", "execute"), check("devs-not-carol", "deny", "erin", "execute")));
        // The group now holds only erin, and the same manager answers the other way for both users
        // without being rebuilt.
        UserGroupManagerFactory.getEventBus("staff").setGroup("devs", List.of("erin"));
        assertEquals(List.of(false, true), List.of(check("devs-not-carol", "deny", "dave", "execute"),
                check("devs-not-carol", "deny", "erin", "execute")));
    }
}
