/*
 * Boots a minimal portal core once for the class. All six root properties point at one temporary
 * directory that holds a server.conf and a Hazelcast configuration, Utils is loaded, and a session
 * manager over Hazelcast is registered in the service locator. Each test builds a licence manager
 * as its licensing method wires it, registers sessions and calls getToken with a proxy request for
 * an SDF page, checking the exception and message. The tokens test also reads and releases the
 * token table shared through Hazelcast.
 */
package com.raldanor.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.ServiceLocator;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.utils.ServerUtils;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LEGACY and RLM licence managers, over the portal's Hazelcast, refuse a request for an SDF page
 * without a valid licence; the token table follows the licence's units.
 */
class LicenseManagerTest {
    /** The signature is a well-formed DSA signature (r = 1, s = 1) that matches nothing. */
    private static final String WRONG_SIGNATURE = "<license-file>"
            + "<license-group product=\"RaldaNor PRO\" release=\"2026.1\" format=\"2.0\"><license component=\"EF Base\""
            + " vendor=\"RaldaNor\" type=\"FULL\" units=\"3\" units-per-user=\"2\" expiration=\"never\" ip=\"*\""
            + " licensee=\"Test\" signature=\"MAYCAQECAQE=\"/></license-group></license-file>";

    /**
     * Shared by every test: the Hazelcast provider, the session manager it backs, and the licence
     * file under EF_ROOT.
     */
    private static HazelcastDataStructuresProvider hazelcast;
    private static DefaultRaldaNorSessionManager sessions;
    private static Path licenseFile;

    @BeforeAll
    static void startPortalCore() throws Exception {
        final Path root = Files.createTempDirectory("efroot");
        // The same temporary directory serves as every root, so conf and license are resolved
        // under it.
        for (String name : new String[] { "EF_ROOT", "EF_CONF_ROOT", "EF_DATA_ROOT", "EF_TEMP_ROOT", "EF_LOGDIR", "EF_THEME" }) {
            System.setProperty(name, root.toString());
        }
        Files.createDirectories(root.resolve("conf"));
        Files.writeString(root.resolve("conf/server.conf"), "EF_DISABLE_EC2_CHECK=true\n");
        // Multicast and auto-detection are off, so this Hazelcast instance does not look for other
        // members.
        Files.writeString(root.resolve("conf/hazelcast.xml"), "<hazelcast xmlns=\"http://www.hazelcast.com/schema/config\">"
                + "<properties><property name=\"hazelcast.phone.home.enabled\">false</property></properties><network><join>"
                + "<auto-detection enabled=\"false\"/><multicast enabled=\"false\"/></join></network></hazelcast>");
        Utils.loadUtils(new ServerUtils(""));
        // The licence file path is taken only after Utils is loaded, since it reads EF_ROOT
        // through Utils.
        licenseFile = Path.of(Utils.getEfRoot(), "license", "license.ef");
        Files.createDirectories(licenseFile.getParent());
        hazelcast = new HazelcastDataStructuresProvider(false);
        sessions = new DefaultRaldaNorSessionManager(hazelcast);
        // Only the session manager is located, and any other type gives null.
        Utils.setServiceLocator(new ServiceLocator() {
            @Override
            public <T> T locate(Class<T> type) {
                return type == RaldaNorSessionManager.class ? type.cast(sessions) : null;
            }

            @Override
            public void init() {
            }
        });
    }

    @AfterAll
    static void stop() {
        // Shuts the Hazelcast instance down once all tests have run.
        hazelcast.shutdown();
    }

    /** The LEGACY manager, wired as LicensingMethod.LEGACY binds it. */
    private static DefaultLicenseManager legacy() throws LicenseConflictException {
        // The licence table and the component table are the same objects in the manager and in its
        // checker.
        final LicenseTable table = new LicenseTable();
        final LicensedComponentTable components = new LicensedComponentTable();
        return new DefaultLicenseManager(table, new LicenseChecker(table, new TokenAllocationTable(hazelcast),
                new LicenseValidator(), components, new DefaultRaldaNorVersion()), components);
    }

    /** A logged-in session, registered as CentralAuthority does. */
    private static HttpSession session() {
        // Each call registers a fresh session, so the two sessions in the tokens test hold their
        // tokens apart.
        final HttpSession session = new SystemHttpSession();
        sessions.registerSession(session);
        return session;
    }

    /** A request for an SDF page of EF_ROOT/WEBAPP: the servlet has set its DOM, the plugin filter its plugin path. */
    private static HttpServletRequest sdfPage(HttpSession session) throws Exception {
        final Map<String, Object> attributes = new HashMap<>();
        attributes.put(Utils.EF_DOM, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        attributes.put("EF_PLUGIN_PATH", Utils.getEfRoot());
        // The plugin path is set both as a request attribute and on the current context.
        ContextUtils.getContext().setPluginPath(Utils.getEfRoot());
        // The proxy answers the session, the attribute methods and an empty parameter list, and
        // every other method returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(LicenseManagerTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getSession" -> session;
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    case "getAttributeNames" -> Collections.enumeration(attributes.keySet());
                    case "getParameterNames" -> Collections.emptyEnumeration();
                    default -> null;
                });
    }

    @Test
    void legacyRefusesNoLicenseThenWrongSignature() throws Exception {
        // Starts with no licence file, whatever the other test left.
        Files.deleteIfExists(licenseFile);
        final LicenseManager manager = legacy();
        final HttpServletRequest request = sdfPage(session());

        // The message names the component and its vendor.
        assertEquals("No such license (EF Base@RaldaNor)",
                assertThrows(NoSuchLicenseException.class, () -> manager.getToken(request)).getMessage());

        Files.writeString(licenseFile, WRONG_SIGNATURE); // picked up on the next request
        assertEquals("Signature is not valid!",
                assertThrows(LicenseValidationException.class, () -> manager.getToken(request)).getMessage());
    }

    @Test
    void tokensFollowUnitsAndUnitsPerUser() throws Exception {
        // The tokens test starts with a licence file in place, whatever the other test left.
        Files.writeString(licenseFile, WRONG_SIGNATURE);
        final DefaultLicenseManager manager = legacy();
        final TokenAllocationTable tokens = new TokenAllocationTable(hazelcast); // the manager's, shared through Hazelcast
        final License base = manager.getLicense(); // 3 units, 2 per user
        final HttpSession first = session();
        final HttpSession second = session();

        // With three units and two per user, one session's two tokens leave one unit free.
        tokens.getTokens(first, base.id(), base.getUnitsPerUserInt());
        tokens.getTokens(first, base.id(), base.getUnitsPerUserInt()); // already held: not taken twice
        assertEquals(2, manager.tokens(base.id()));
        // 1 unit left, 2 needed: refused before the signature is even checked
        assertThrows(NoTokenAvailableException.class, () -> manager.getToken(sdfPage(second)));

        // Releasing by component frees both tokens the session held.
        manager.releaseToken(first.getId(), "EF Base"); // the vendor defaults to RaldaNor
        assertEquals(0, manager.tokens(base.id()));
        tokens.getTokens(first, base.id(), base.getUnitsPerUserInt());
        // releaseSessionLicenses frees the tokens the session took again, given only the session
        // id.
        manager.releaseSessionLicenses(first.getId());
        assertEquals(0, manager.tokens(base.id()));
        // units free again: now the signature check refuses
        assertThrows(LicenseValidationException.class, () -> manager.getToken(sdfPage(second)));
    }

    @Test
    void rlmStandInRefuses() throws Exception {
        final RlmLicenseTable table = new RlmLicenseTable();
        final LicensedComponentTable components = new LicensedComponentTable();
        // The RLM manager is wired like the LEGACY one, with its own table, checker and token
        // table over Hazelcast.
        final LicenseManager manager = new RlmLicenseManager(table,
                new RlmLicenseChecker(table, new RlmTokenAllocationTable(hazelcast), components), components);

        // The RLM checker refuses the checkout, and the message names the component and vendor.
        assertEquals("Could not checkout license EF Base@RaldaNor",
                assertThrows(LicenseValidationException.class, () -> manager.getToken(sdfPage(session()))).getMessage());
    }
}
