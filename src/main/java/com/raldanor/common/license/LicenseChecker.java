/*
 * Decides whether an HTTP request may use licensed features and manages the token pools behind
 * that decision. Licenses are looked up by id in the license table; check validates signature,
 * host IP, expiry and product version, and skips a license that passed within twelve hours.
 * checkToken only verifies, while getToken also allocates per-user tokens to the request's
 * session, first for requested licensed components and then, unless a component inhibits it, for
 * the base license. After a request runs, checkResult walks the response DOM and grants, revokes
 * or strips host entries against one host token pool, which draws on the same license units as
 * session tokens. The host pool and the peak count of unlicensed hosts are state held by this
 * instance.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseChecker {

    /**
     * Twelve hours in milliseconds (12 × 60 × 60 × 1000 = 43,200,000). A license that passed check
     * within this window is not checked again; the product fits in int before widening to long.
     */
    public static final long LICENSE_CHECK_TIMEOUT = 12 * 60 * 60 * 1000;

    /**
     * Key of the license attribute holding the time the last check began; checkTimeout reads and
     * writes it and cleanTimeout removes it.
     */
    private static final String LICENSE_CHECK_TIME = "LICENSE_CHECK_TIME";

    private final TokenAllocationTable tokenAllocationTable;

    /**
     * Tokens held by hosts named in responses. Its total is shared by every license that covers
     * hosts, not tracked per license.
     */
    private final HostsTokenAllocationTable hostsTokenAllocationTable;

    /**
     * Highest number of unlicensed hosts seen so far. Only checkMaxReclaims raises it, nothing
     * lowers it, and getStatus reports it.
     */
    private int maxNrUnlicensedHosts = 0;

    private final LicenseTable licenseTable;

    private final LicenseValidator licenseValidator;

    private final LicensedComponentTable licensedComponentTable;

    private final RaldaNorVersion raldaNorVersion;

    private HostlistFile hostlistFile = null;

    /**
     * Ranks a product by the suffix of its name; checkVersion requires a rank at least that of a
     * name ending in PRO. The keys keep their leading space, so the suffix must be a separate
     * word.
     */
    private final static Map<String, Integer> PRODUCT_ORDER = new HashMap<String, Integer>(3);
    static {
        PRODUCT_ORDER.put(" ENT", new Integer(100));
        PRODUCT_ORDER.put(" PRO", new Integer(50));
    }

    /**
     * Session owned by the checker itself. It holds the base-license tokens used under license
     * formats 1.0 and 1.1.
     */
    private final SystemHttpSession systemHttpSession;

    @Inject
    public LicenseChecker(final LicenseTable licenseTable,
            final TokenAllocationTable tat,
            final LicenseValidator licenseValidator,
            final LicensedComponentTable licensedComponentTable,
            final RaldaNorVersion raldaNorVersion) {
        this.licenseTable = licenseTable;
        this.tokenAllocationTable = tat;
        this.licenseValidator = licenseValidator;
        this.licensedComponentTable = licensedComponentTable;
        this.raldaNorVersion = raldaNorVersion;

        // The host pool and host list file are built here rather than injected; setHostlistFile
        // can later replace the file.
        this.hostsTokenAllocationTable = new HostsTokenAllocationTable();
        setHostlistFile(new HostlistFile());
        systemHttpSession = new SystemHttpSession();
    }

    /**
     * Looks the logger up on each call instead of caching it in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(LicenseChecker.class);
    }

    /**
     * Brings the system session's base-license tokens in line with the license format. A repeat
     * call changes nothing once they match, because both branches test hasToken first.
     */
    protected void initChecks() {
        getEfComponentsTokens();
    }

    private void getEfComponentsTokens() {
        String licenseFormat;

        try {
            // A missing base license falls into the catch and is handled as format 2.0, so any
            // system-session tokens are released.
            licenseFormat = licenseTable.get(License.DEFAULT_EF_LICENSE_ID).getLicenseGroup().getFormat();
        } catch (NoSuchLicenseException nsle) {
            // No base license: treat as the 2.0 format
            licenseFormat = "2.0";
        }

        // Formats 1.0 and 1.1 reserve 10 base tokens on the system session. The hasToken test
        // stops repeated calls from taking another 10.
        if ("1.0".equals(licenseFormat) || "1.1".equals(licenseFormat)) {
            if (!tokenAllocationTable.hasToken(systemHttpSession, License.DEFAULT_EF_LICENSE_ID)) {
                tokenAllocationTable.getTokens(systemHttpSession, License.DEFAULT_EF_LICENSE_ID, 10);
            }
        } else if ("2.0".compareTo(licenseFormat) <= 0) {
            // Reached for any format at or above "2.0" by string comparison, e.g. "2.1"; these
            // need no token here, so tokens left from an older format are returned. A format such
            // as "1.5" matches neither branch and nothing changes.
            if (tokenAllocationTable.hasToken(systemHttpSession, License.DEFAULT_EF_LICENSE_ID)) {
                /* no token nedeed for ef components */
                releaseSessionLicenses(systemHttpSession.getId());
            }
        }
    }

    /**
     * Return number of used tokens for a license
     *
     * @param licenseId
     *            the licenseId
     * @return number of used tokens
     */
    int tokens(final String licenseId) {
        // Counts session tokens in full but host tokens only up to the units left after sessions.
        // Example: 10 units, 6 session tokens and 7 host tokens give 6 + min(4, 7) = 10. An
        // unknown license id counts as 0.
        try {
            final License license = licenseTable.get(licenseId);
            final int sessionTokens = tokenAllocationTable.tokens(licenseId);

            return sessionTokens + Math.min(license.getUnitsInt() - sessionTokens, hostTokens(license));
        } catch (NoSuchLicenseException nsle) {
            return 0;
        }
    }

    /**
     * Unlike tokens, host tokens are not capped here, so the sum can exceed the units; with the
     * numbers above it is 6 + 7 = 13. manageHostElement revokes host tokens when this exceeds the
     * units.
     */
    int actualTokens(final String licenseId) {
        try {
            return tokenAllocationTable.tokens(licenseId) + hostTokens(licenseTable.get(licenseId));
        } catch (NoSuchLicenseException nsle) {
            return 0;
        }
    }

    /**
     * Units left after capped usage, so 0 with the example above. checkMaxReclaims offers this
     * many slots to unlicensed hosts.
     */
    int availableTokens(final License license) {
        return license.getUnitsInt() - tokens(license.id());
    }

    void check(final License license) throws LicenseException {
        // Uses the default license validator
        check(license, licenseValidator);
    }

    void check(final License license, final LicenseValidator validator) throws LicenseException {
        // checkTimeout stamps the current time before the checks run. If any check throws, the
        // finally block removes that stamp, so the next call checks again instead of trusting a
        // failed license for twelve hours.
        if (LicenseChecker.checkTimeout(license)) {
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Checking license %s: %s", license.getLicenseFile().getPath(), license));
            }

            // Set to false only after the last check returns, so it stays true for any exception,
            // checked or unchecked.
            boolean exceptions = true;
            try {
                // The order decides which failure is reported: signature, then host IP, expiry and
                // product version. The first step that throws skips the rest.
                LicenseChecker.checkSignature(license, validator);
                LicenseChecker.checkIp(license);
                LicenseChecker.checkExpired(license);
                checkVersion(license);
                exceptions = false;
            } finally {
                if (exceptions) {
                    LicenseChecker.cleanTimeout(license);
                }
            }
        }
    }

    /**
     * Returns true when a check is due, meaning no stamp yet or a stamp older than twelve hours.
     * Example: a stamp 13 hours old gives true and is replaced with now; one 2 hours old gives
     * false and is left as it is.
     */
    private static boolean checkTimeout(final License license) {
        Long lastCheckTime = (Long) license.getAttribute(LICENSE_CHECK_TIME);
        if (lastCheckTime != null && (System.currentTimeMillis() - lastCheckTime) <= LICENSE_CHECK_TIMEOUT) {
            return false;
        }
        lastCheckTime = System.currentTimeMillis();
        license.setAttribute(LICENSE_CHECK_TIME, lastCheckTime);
        return true;
    }

    private static void cleanTimeout(final License license) {
        license.removeAttribute(LICENSE_CHECK_TIME);
    }

    /**
     * Throws only when the current time is strictly after the expiration date, so the license
     * still passes at the exact expiration instant.
     */
    public static void checkExpired(final License license) throws LicenseException {
        final Date expirationDate = license.getExpirationDate();
        final Date today = new Date();
        if (today.after(expirationDate)) {
            throw new ExpiredLicenseException(expirationDate, license);
        }
    }

    /**
     * Resolves every address bound to the local host name and accepts the license if any one
     * matches. An IP value that LicenseUtil reports as any skips the lookup.
     */
    static void checkIp(final License license) throws InvalidLicenseIpException {
        if (LicenseUtil.isIpAny(license.getIp())) {
            return;
        }

        try {
            final InetAddress inetaddress = InetAddress.getLocalHost();
            final InetAddress[] allAddresses = InetAddress.getAllByName(inetaddress.getHostName());
            /*
             * Single loopback address: use the local host address instead
             */
            if (allAddresses.length == 1 && (allAddresses[0].getAddress()[0] & 255) == 127) {
                // When the name resolves only to a 127.x.x.x address, the address from
                // getLocalHost replaces it so a real interface can match. The & 255 reads the
                // first byte as 0 to 255.
                allAddresses[0] = inetaddress;
            }
            // The format is chosen in order: range, then list, then a single address, using
            // LicenseUtil's tests on the license IP string.
            if (LicenseUtil.isIpRange(license.getIp())) {
                checkIpRange(allAddresses, license);
            } else if (LicenseUtil.isIpList(license.getIp())) {
                checkIpList(allAddresses, license);
            } else { // Single IP

                checkIpSingle(allAddresses, license);

            }

        } catch (final UnknownHostException uhe) {
            // A host name that cannot be resolved is reported as an IP failure, which in check
            // also clears the stamp.
            throw new InvalidLicenseIpException("Error in checking the License: no IP address for the host", uhe);
        }
    }

    private static void checkIpRange(final InetAddress[] allAddresses, final License license) throws InvalidLicenseIpException {
        boolean checkOk = false;
        final byte[] licenseIpRange = LicenseUtil.parseIp(license.getIp());
        // Stops at the first matching address.
        for (int i = 0; i < allAddresses.length && !checkOk; i++) {
            final byte[] addr = allAddresses[i].getAddress();
            checkOk = addr[0] == licenseIpRange[0] &&
                    addr[1] == licenseIpRange[1] &&
                    addr[2] == licenseIpRange[2] &&
                    (addr[3] & 255) >= (licenseIpRange[3] & 255) &&
                    (addr[3] & 255) <= (licenseIpRange[4] & 255);
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(allAddresses, licenseIpRange);
        }
    }

    /**
     * Accepts when any host address equals any listed IP string, trying each listed IP until one
     * matches.
     */
    private static void checkIpList(final InetAddress[] allAddresses, final License license) throws InvalidLicenseIpException {
        final String[] licenseIps = license.getIpArray();
        boolean checkOk = false;
        for (int j = 0; j < licenseIps.length && !checkOk; j++) {
            checkOk = checkIpSingleBoolean(allAddresses, licenseIps[j]);
        }
        if (!checkOk) {
            throw new InvalidLicenseIpException(allAddresses, licenseIps);
        }
    }

    private static void checkIpSingle(final InetAddress[] allAddresses, final License license) throws InvalidLicenseIpException {

        // When the addresses are known, the message for a null license includes them, so the IP
        // needed for a license is shown.
        if (license == null) {
            if (allAddresses == null) {
                throw new InvalidLicenseIpException("Invalid null license");
            } else {
                throw new InvalidLicenseIpException("Invalid null license. Please request a license for IP "
                        + LicenseUtil.toString(allAddresses) + '.');
            }
        }
        if (!checkIpSingleBoolean(allAddresses, license.getIp())) {
            throw new InvalidLicenseIpException(allAddresses, license.getIp());
        }
    }

    /**
     * Compares text, not bytes: a host's textual address must equal the license IP exactly. Null
     * addresses or a null IP throw instead of returning false.
     */
    private static boolean checkIpSingleBoolean(final InetAddress[] allAddresses, final String ip) throws InvalidLicenseIpException {
        if (allAddresses == null || ip == null) {
            throw new InvalidLicenseIpException("Host addresses " + LicenseUtil.toString(allAddresses) +
                    " does not match license ip (" + ip +
                    "). Please contact support@licensing.example to get a correct license.");

        }

        boolean checkOk = false;
        for (int i = 0; i < allAddresses.length && !checkOk; i++) {
            final String hostAddr = allAddresses[i].getHostAddress();
            if (ip.equals(hostAddr)) {
                checkOk = true;
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Host address: %s matches the license ip", ip));
                }
            }
        }
        return checkOk;
    }

    static void checkSignature(final License license, final LicenseValidator licenseValidator) throws LicenseValidationException {
        // Delegates fully to the validator; a validation failure propagates and, through check,
        // clears the stamp.
        licenseValidator.validate(license);
    }

    void checkVersion(final License license) throws InvalidLicenseVersionException {
        // The first check ranks products by name suffix. The required rank is 50 (ending in PRO),
        // so a license product ending in ENT (100) or PRO (50) passes and any other ending (-1)
        // fails.
        getLog().debug("Checking license version");

        /* 1st check: the licensed product must be at least EF PRO */
        if (getProductOrder("RaldaNor PRO") > getProductOrder(license.getLicenseGroup().getProduct())) {
            final InvalidLicenseVersionException ex =
                    new InvalidLicenseVersionException("The License for product (" +
                            license.getLicenseGroup().getProduct() + ") is not compatible " +
                            "with the actual product (" +
                            "RaldaNor PRO" + ")",
                            license);
            ex.setActual(license.getLicenseGroup().getProduct());
            ex.setExpected("RaldaNor PRO");
            throw ex;
        }

        /* 2nd check: major version */
        try {
            // Compares version numbers as floats: with a product major of "3", license release
            // "2.5" fails while "3.0" or "4" pass. A release or major that is not a number raises
            // NumberFormatException, which the catch below turns into the same exception type.
            if ((Float.parseFloat(getMaj()) > Float.parseFloat(license.getLicenseGroup().getRelease()))) {
                final InvalidLicenseVersionException ex =
                        new InvalidLicenseVersionException("The License for product release (" +
                                license.getLicenseGroup().getRelease() + ") is not compatible " +
                                "with the actual product release (" + getRelease() + ")",
                                license);
                ex.setActual(license.getLicenseGroup().getRelease());
                ex.setExpected(getMaj());
                throw ex;
            }
        } catch (final NumberFormatException nfe) {
            // Carries the license release as actual and the product major as expected, matching
            // the mismatch case above.
            final InvalidLicenseVersionException ex =
                    new InvalidLicenseVersionException("Invalid License product release (" +
                            license.getLicenseGroup().getRelease() + ")" +
                            " - Actual product release (" + getRelease() + ")",
                            license);
            ex.setActual(license.getLicenseGroup().getRelease());
            ex.setExpected(getMaj());
            throw ex;
        }
    }

    private String getRelease() {
        return raldaNorVersion.getVersion();
    }

    private String getMaj() {
        return raldaNorVersion.getMaj();
    }

    /**
     * Returns -1 for a product with no known suffix. The two keys are different four-character
     * suffixes, so at most one can match and the map's iteration order does not change the result;
     * a name ending in " ENT" gives 100.
     */
    static int getProductOrder(final String product) {
        Integer value = -1;
        for (Map.Entry<String, Integer> productEntry : PRODUCT_ORDER.entrySet()) {
            if (product.endsWith(productEntry.getKey())) {
                value = productEntry.getValue();
            }
        }
        return value;
    }

    /**
     * Any license type other than OEM, compared ignoring case, counts as full. A null license does
     * not.
     */
    private static boolean isFullLicense(final License license) {
        if (license == null) {
            return false;
        }
        return !license.getType().equalsIgnoreCase("OEM");
    }

    /**
     * Verifies without allocating. Component licenses are checked first, and access is granted
     * without the base license when the request has no current DOM attribute or a requested
     * component inhibits the base license.
     */
    void checkToken(final HttpServletRequest request) throws LicenseException {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }

        // Runs before the DOM test, so component checks and the blocked-plugin test apply even to
        // requests that need no base license.
        final boolean baseLicenseInhibited = checkComponentLicenseToken(request);

        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            return; // access granted
        }
        if (baseLicenseInhibited) {
            return; // access granted
        }

        // The lookup throws NoSuchLicenseException if the base license is absent, before the
        // full-license test.
        final License license = licenseTable.get(License.DEFAULT_EF_LICENSE_ID); // control only the base package.

        if (isFullLicense(license)) {
            try {
                // A session that already holds a token skips the pool test. Otherwise
                // availableToken throws NoTokenAvailableException when the pool is short.
                if (!tokenAllocationTable.hasToken(request.getSession(), license.id())) {
                    /* Throws if no token is available */
                    availableToken(license);
                }
                check(license);
                return;// access granted
            } catch (final LicenseException ex) {
                // Each LicenseException from the token test or check goes through LicenseUtil. If
                // that returns, control falls through to the no-license exception below.
                LicenseUtil.throwLicenseException(ex);
            }
        }

        // if full license is missing an exception is thrown
        throw new NoSuchLicenseException("No EF Portal FULL license was found.");

    }

    /**
     * Check the component licenses related to this request without acquiring tokens.
     *
     * @param request
     *            the HTTP request
     * @return true if any requested component inhibits the base license check
     * @throws LicenseException
     */
    private boolean checkComponentLicenseToken(final HttpServletRequest request) throws LicenseException {
        return componentLicenseToken(request, false);
    }

    /**
     * Check the component licenses related to this request and acquire tokens for them.
     *
     * @param request
     *            the HTTP request
     * @return true if any requested component inhibits the base license check
     * @throws LicenseException
     */
    private boolean getComponentLicenseToken(final HttpServletRequest request) throws LicenseException {
        return componentLicenseToken(request, true);
    }

    /**
     * Check the licensed components requested by the request.
     * Every requested component must pass its license check.
     *
     * @param request
     *            the HTTP request
     * @param getToken
     *            if true also get a token (not simply verify)
     * @return true if any requested component inhibits the standard check of the base ef package
     * @throws LicenseException
     */
    boolean componentLicenseToken(final HttpServletRequest request, final boolean getToken) throws LicenseException {
        // Becomes true when any requested component that the enabled set does not cover inhibits
        // the base license.
        boolean baseLicenseInhibited = false;

        // Stays true unless some requested component is a plugin. The blocked-plugin test at the
        // end runs only while it is true.
        boolean isNotRequestedByAnyPlugin = true;

        /*
         * First evaluate all the licensedComponents in order to see the enableComponent field.
         * This step is necessary to enable components that are not requested but present in the enableComponent field.
         */
        final Set<String> enabledComponentIds = new HashSet<String>();

        // Per-request set that keeps the ids of components whose tokens this request acquired,
        // shared across calls on the same request.
        final Set<String> pluginTokensAcquired = getOrCreatePluginTokensAcquiredSet(request);

        getLog().debug("Starting license checks...");

        // First pass: each component that has a license is checked. When it is requested and
        // tokens are free, or the session already holds its token, the ids in its license's
        // enabled components are added. Components already in the set are skipped, so one enabled
        // earlier in table order is neither checked nor allowed to add its own list.
        for (final LicensedComponent lc : licensedComponentTable) {

            if (!enabledComponentIds.contains(lc.getId())) {

                getLog().debug("Evaluating component " + lc.getId());

                License license = null;
                try {
                    // A component without a license is only logged here. If it is requested, the
                    // second pass still fails when it looks up that license.
                    license = licenseTable.get(LicenseUtil.getLicenseId(lc));
                } catch (final NoSuchLicenseException nsle) {
                    getLog().debug(String.format(" - Component: %s does NOT have a valid license", lc.getId()));
                }
                if (license != null) {
                    // check throws on an invalid license, failing the whole request even when this
                    // component was not requested.
                    check(license);
                    getLog().debug(String.format(" - Component: %s has a valid license", lc.getId()));

                    // && binds tighter than ||, so a token already held by the session enables the
                    // list even when the component is not requested now.
                    if (lc.isRequested(request) && isTokenAvailable(license) || tokenAllocationTable.hasToken(request.getSession(), license.id())) {
                        getLog().debug(" - Component " + lc.getId() + " is requested and has tokens or has already a token in session, using enabled-components: "
                                + license.getEnabledComponents());
                        enabledComponentIds.addAll(license.getEnabledComponents());
                    }
                }
            } else {
                getLog().debug(String.format("Skipping: %s since already enabled by another component", lc.getId()));
            }

        }

        // Second pass: requested components not enabled by another license need their own license
        // and token.
        for (final LicensedComponent lc : licensedComponentTable) {
            if (lc.isRequested(request)) {
                if (lc.isPlugin()) {
                    isNotRequestedByAnyPlugin = false;
                }

                if (!enabledComponentIds.contains(lc.getId())) {
                    //  check the remaining licensedComponents
                    final License license = licenseTable.get(LicenseUtil.getLicenseId(lc));

                    // Skipped when the session already holds this license's token. Otherwise
                    // availableToken throws NoTokenAvailableException if the pool is short, so it
                    // only returns true here; the license is then checked and, when getToken is
                    // set, tokens are taken.
                    if (!tokenAllocationTable.hasToken(request.getSession(), license.id()) && availableToken(license)) {

                        check(license);
                        if (getToken) {
                            actuallyGetUserTokens(license, request);

                            pluginTokensAcquired.add(lc.getId());
                            getLog().debug(String.format("Plugin %s tokens acquired so far", pluginTokensAcquired));
                        }
                    }

                    // Counted even when the session already held the token, so an inhibiting
                    // component settles the request and records its license as used.
                    baseLicenseInhibited |= lc.inhibitsBaseLicense();

                    if (lc.inhibitsBaseLicense()) {
                        setUsedLicense(request, license);
                    }
                }
            }
        }

        if (isNotRequestedByAnyPlugin) {
            failIfBlocked(request);
        }

        return baseLicenseInhibited;
    }

    /**
     * Creates and stores the set on first use, so both passes and later calls on the same request
     * add to one set. Only this method sets the attribute, which the unchecked cast relies on.
     */
    private Set<String> getOrCreatePluginTokensAcquiredSet(final HttpServletRequest request) {
        Set<String> set = (Set<String>) request.getAttribute("PLUGIN_TOKENS_ACQUIRED");
        if (set == null) {
            set = new HashSet<String>();
            request.setAttribute("PLUGIN_TOKENS_ACQUIRED", set);
        }
        return set;
    }

    /**
     * Throws only when the request's plugin id is black-listed and no licensed component is
     * registered for it; a listed plugin with a registered component passes.
     */
    private void failIfBlocked(final HttpServletRequest request) throws NoSuchLicenseException {
        final String pluginId = PluginUtils.getPluginIdFromRequest(request);

        if (BlackList.isBlackListed(pluginId) && licensedComponentTable.isNotRegistered(pluginId)) {
            throw new NoSuchLicenseException("Plugin '" + pluginId + "' is not licensed due to missing licensed-component package. Please report this error when requesting a license.");

        }
    }

    /**
     * Records which license paid for the request; checkResult reads it back through
     * getUsedLicense. A later call on the same request overwrites the id.
     */
    private static void setUsedLicense(final HttpServletRequest request, final License license) {
        request.setAttribute("USED_LICENSE_ID", license.id());
    }

    /**
     * Returns null when no id was recorded or Utils finds it void. A recorded id whose license is
     * no longer in the table throws NoSuchLicenseException.
     */
    private License getUsedLicense(final HttpServletRequest request) throws NoSuchLicenseException {
        final String usedLicenseId = (String) request.getAttribute("USED_LICENSE_ID");
        License license = null;
        if (!Utils.isVoid(usedLicenseId)) {
            license = licenseTable.get(usedLicenseId);
        }
        return license;
    }

    /**
     * Returns true or throws: a short pool raises NoTokenAvailableException, so false comes back
     * only for a null license.
     */
    private boolean availableToken(final License license) throws NoTokenAvailableException {
        boolean availableTokens = false;
        if (license != null) {

            availableTokens = isTokenAvailable(license);
            if (!availableTokens) {
                if (getLog().isDebugEnabled())
                    getLog().debug("There are no tokens available for license (" + license.id() + ")");
                throw new NoTokenAvailableException(license);
            } else {
                if (getLog().isDebugEnabled())
                    getLog().debug("Tokens are available for license (" + license.id() + ")");
            }
        }
        return availableTokens;
    }

    private boolean isTokenAvailable(final License license) {
        // Free units after session tokens and non-preemptible host tokens must cover one user's
        // share. Example: 10 units, 4 session tokens, 3 non-preemptible host tokens and 2 units
        // per user give 10 - 4 - 3 = 3 >= 2, so true. Preemptible host tokens are not subtracted,
        // since they can be taken back.
        final boolean result = license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - unpreemptibleHostTokens(license) >= license.getUnitsPerUserInt();
        return result;
    }

    /**
     * True when a user fits only by taking tokens from hosts: enough units without preemptible
     * host tokens, too few with them. Example: 10 units, 6 session tokens, 3 preemptible host
     * tokens, 2 per user: 4 - 0 >= 2 and 4 - 3 = 1 < 2, so preemption is needed.
     */
    private boolean hostPreemptionNeeded(final License license) {
        final int availableTokens = license.getUnitsInt() - tokenAllocationTable.tokens(license.id());

        return availableTokens - unpreemptibleHostTokens(license) >= license.getUnitsPerUserInt() && availableTokens - preemptibleHostTokens(license) < license.getUnitsPerUserInt();
    }

    /**
     * Host tokens count as non-preemptible only for a license that covers hosts without
     * preemption. This helper and the next split the same host total by that flag, so at most one
     * is non-zero for a license.
     */
    private int unpreemptibleHostTokens(final License license) {
        if (license.licenseHosts() && !license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;
    }

    private int preemptibleHostTokens(final License license) {
        if (license.licenseHosts() && license.hostsPreemption()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;
    }

    private boolean availableHostToken(final License license) {
        boolean availableTokens = false;
        if (license != null) {

            // Counts all host tokens, preemptible or not. Example: 10 units, 6 session tokens, 3
            // host tokens and 1 unit per host give 1 >= 1, so one more host fits.
            availableTokens = license.getUnitsInt() - tokenAllocationTable.tokens(license.id()) - hostTokens(license) >= license.getUnitsPerHostInt();
            if (!availableTokens) {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("There are no host tokens available for license (" + license.id() + ")");
                }
            } else {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Host tokens are available for license (" + license.id() + ")");
                }
            }
        }
        return availableTokens;
    }

    /**
     * The full host pool total for a license that covers hosts, otherwise 0.
     */
    private int hostTokens(final License license) {
        if (license.licenseHosts()) {
            return hostsTokenAllocationTable.tokens();
        }
        return 0;

    }

    /**
     * synchronized serialises callers of this method, so the availability test, host preemption
     * and allocation run as one step for each caller. availableToken throws before anything
     * changes when the pool is short.
     */
    private synchronized void actuallyGetUserTokens(final License license, final HttpServletRequest request) throws NoTokenAvailableException {
        availableToken(license); // Just to control before actual getting

        if (hostPreemptionNeeded(license)) {
            getLog().debug("Force preemption on license tokens acquired by hosts.");
            // Takes one user's share back from the host pool, so the session allocation below fits
            // within the units.
            hostsTokenAllocationTable.releaseTokens(
                    license.getUnitsPerUserInt());
        }
        tokenAllocationTable.getTokens(request.getSession(), license.id(), license.getUnitsPerUserInt());
        // Runs after allocation, so units still free go to unlicensed hosts and the peak count is
        // updated. It returns at once for licenses that do not cover hosts.
        checkMaxReclaims(license);
        setUsedLicense(request, license);
    }

    /**
     * Follows checkToken but allocates: component tokens are taken first, then a base-license user
     * token is taken unless the session already has one, in which case the base license is only
     * recorded as used.
     */
    void getToken(final HttpServletRequest request) throws LicenseException {
        if (request == null) {
            throw new IllegalArgumentException("HTTP request cannot be null");
        }

        final boolean baseLicenseInhibited = getComponentLicenseToken(request);
        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            getLog().debug("EF_DOM request attribute is null. Access is allowed - token not acquired.");
            return; // access granted - without user token
        }
        if (baseLicenseInhibited) {
            return;
        }

        final License efLicense = licenseTable.get(License.DEFAULT_EF_LICENSE_ID);

        if (isFullLicense(efLicense)) {
            // A session that already holds the token is settled without calling check again.
            if (tokenAllocationTable.hasToken(request.getSession(), efLicense.id())) {
                // the request can be settled on the FULL license
                setUsedLicense(request, efLicense);
                return;// access granted - with user token
            }
            try {
                // availableToken throws when the pool is short, so check and allocation run only
                // when tokens are free. Exceptions are routed through LicenseUtil as in
                // checkToken.
                if (availableToken(efLicense)) {
                    check(efLicense);
                    actuallyGetUserTokens(efLicense, request);
                    return;// access granted - with user token
                }
            } catch (final LicenseException ex) {
                LicenseUtil.throwLicenseException(ex);
            }
        }

        // if full license is missing an exception is thrown
        throw new NoSuchLicenseException(
                "Document is not signed and no EF Portal FULL license was found.", efLicense.id());
    }

    void releaseToken(final HttpSession session) {
        if (getLog().isDebugEnabled())
            getLog().debug("Release tokens from session (" + session.getId() + ")");
        // Frees tokens by session id through the same call used for the system session.
        releaseSessionLicenses(session.getId());
    }

    /**
     * Builds the status document from the current tables and the peak unlicensed-host count; this
     * instance is passed in as well.
     */
    Document getStatus() {
        return LicenseUtil.getStatus(this,
                licenseTable,
                tokenAllocationTable,
                hostsTokenAllocationTable,
                maxNrUnlicensedHosts);
    }

    void setHostlistFile(final HostlistFile hlFile) {
        hostlistFile = hlFile;
    }

    /**
     * Post-processes a response for host licensing. These come back unchanged: a result that is
     * not an Element or Document, a request without the current DOM attribute, one with no
     * recorded used license, and any license that does not cover hosts. Otherwise the result is
     * changed in place and the same node is returned.
     */
    protected Node checkResult(final HttpServletRequest request, final Node resultNode) throws NoSuchLicenseException {
        if (!(resultNode instanceof Element) && !(resultNode instanceof Document)) {
            if (getLog().isDebugEnabled())
                getLog().debug("EF Portal resultNode is null or is neither an Element or Document, it was: " + resultNode);
            return resultNode;
        }

        final Document document = (Document) request.getAttribute("ef.current.dom");
        if (document == null) {
            /* access is granted */
            getLog().debug("EF_DOM request attribute is null so access is granted.");
            return resultNode;
        }

        final License license = getUsedLicense(request);
        if (license == null) {
            getLog().warn("License used for the request is null");
            return resultNode;
        }

        if (license.licenseHosts()) {
            final Element outputElem = recursiveGetOutputElement(resultNode);
            if (outputElem == null) {
                getLog().warn("Response to request with _uri (" + request.getParameter("_uri") + ") doesn't contain 'ef:output' tag.");
                return resultNode;
            }

            // When the host list file exists and has changed, its host names go to keep on the
            // host pool before any host element is handled, so the decisions below see the updated
            // pool.
            final boolean hlfile = hostlistFile.exists();
            if (hlfile && hostlistFile.wasModified()) {
                hostsTokenAllocationTable.keep(hostlistFile.hosts());
            }
            handleHosts(outputElem, license);

            // Offers freed units to unlicensed hosts after this response's grants and revocations.
            checkMaxReclaims(license);
        }

        return resultNode;
    }

    /**
     * Depth-first search, in document order, for the first element named output in the product
     * namespace; node type 1 is ELEMENT_NODE. Stops at the first match and returns null when there
     * is none.
     */
    private Element recursiveGetOutputElement(final Node resultNode) {
        if (1 == resultNode.getNodeType() && "output".equals(resultNode.getLocalName()) &&
                "http://www.raldanor.com/2000/RaldaNor".equals(resultNode.getNamespaceURI())) {
            return (Element) resultNode;
        }
        final NodeList childNodes = resultNode.getChildNodes();
        for (int index = 0, length = childNodes.getLength(); index < length; index++) {
            final Element element = recursiveGetOutputElement(childNodes.item(index));
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    // Tag names of Element which just do not matter.
    private static final Set<String> TAGS_NOT_CONTAINING_GRID_HOST_LIST =
            new HashSet<String>(Arrays.asList("job-list", "job"));

    /**
     * Only elements other than job-list and job are searched for host tags; text and other
     * non-element nodes are skipped.
     */
    private static boolean mayContainHosts(final Node node)
    {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && !TAGS_NOT_CONTAINING_GRID_HOST_LIST.contains(node.getLocalName());
    }

    /**
     * Matches by local name only, in any namespace.
     */
    private static boolean isHostTag(final Node node) {
        return node.getNodeType() == Node.ELEMENT_NODE &&
                "host".equals(node.getLocalName());
    }

    /**
     * Collects host elements to delete during the walk and removes them afterwards. Child
     * NodeLists are live, so deleting inside the loop would shift later siblings and the cached
     * length would run past the end.
     */
    private void handleHosts(final Element resultElem, final License license) {
        if (resultElem == null || license == null) {
            getLog().warn("result Element is null or the license instance is null");
            return;
        }

        // File existence is read once, so every host in this response is judged the same way.
        final boolean hlfileExists = hostlistFile.exists();
        // Removing nodes from a tree while it's being traversed is bad.
        final List<Node> tbremovedNodes = new ArrayList<Node>();

        recursivelyManageHostElement(
                license,
                hlfileExists,
                resultElem,
                tbremovedNodes);
        for (final Node tbrnode : tbremovedNodes) {
            XMLUtils.removeNode(tbrnode);
        }
    }

    private void recursivelyManageHostElement(
            final License license,
            final boolean hlfileExists,
            final Element element,
            final List<Node> tbremovedNodes)
    {
        // Host elements are handled but not searched further, so host tags nested inside a host
        // are left alone.
        final NodeList nodes = element.getChildNodes();
        for (int i = 0, length = nodes.getLength(); i < length; i++) {
            final Node node = nodes.item(i);
            if (isHostTag(node)) {
                manageHostElement(
                        license,
                        hlfileExists,
                        (Element) node,
                        tbremovedNodes);
            } else if (mayContainHosts(node)) {
                recursivelyManageHostElement(
                        license,
                        hlfileExists,
                        (Element) node,
                        tbremovedNodes);
            }
        }
    }

    /**
     * A host that already holds a token keeps it unless actual usage exceeds the license units. In
     * that case it loses the token and its element is stripped; with 10 units, actualTokens of 13
     * revokes while exactly 10 keeps. A host without a token is dropped from the response when the
     * host list file exists and does not name it. Otherwise it gets a token if one host share
     * fits, or is stripped and registered as unlicensed.
     */
    private void manageHostElement(
            final License license,
            final boolean hlfileExists,
            final Element hostelem,
            final List<Node> tbremovedNodes) {
        final String hostname = hostelem.getAttribute("name");
        final boolean hostHasToken = hostsTokenAllocationTable.hasToken(hostname);
        if (hostHasToken) {
            if (actualTokens(license.id()) > license.getUnitsInt()) {
                hostsTokenAllocationTable.releaseToken(hostname);
                makeHostElementUnlicensed(hostelem);
            }
        } else {
            if (hlfileExists && !hostlistFile.containsHost(hostname)) {
                tbremovedNodes.add(hostelem);
            } else {
                // Giving token to the hostname
                if (availableHostToken(license)) {
                    hostsTokenAllocationTable.getToken(hostname);
                } else {
                    makeHostElementUnlicensed(hostelem);
                    hostsTokenAllocationTable.registerUnlicensedHost(hostname);
                }
            }
        }
    }

    /**
     * Only licenses covering hosts take part. Free units from availableTokens are offered to
     * unlicensed hosts, then the peak unlicensed count is raised if the current count is higher.
     * Example: 10 units with tokens of 8 offers 2.
     */
    private void checkMaxReclaims(final License license) {
        if (!license.licenseHosts()) {
            return;
        }

        /* As soon as new tokens become available they are distributed */
        final int availTokens = availableTokens(license);
        if (availTokens > 0) {
            hostsTokenAllocationTable.unregisterUnlicensedHosts(availTokens);
        }
        if (hostsTokenAllocationTable.unlicensedHosts() > maxNrUnlicensedHosts) {
            maxNrUnlicensedHosts = hostsTokenAllocationTable.unlicensedHosts();
            if (getLog().isWarnEnabled())
                getLog().warn("The maximum number of reclaimed tokens has updated to (" + maxNrUnlicensedHosts + ")");
        }
    }

    int unlicensedHosts() {
        return hostsTokenAllocationTable.unlicensedHosts();
    }

    /**
     * Strips the host element to its name and type attributes, marks it licensed="false" and
     * removes every child. A null element is ignored.
     */
    void makeHostElementUnlicensed(final Element hostelem) {
        if (hostelem == null) {
            return;
        }
        final NamedNodeMap nmAttrs = hostelem.getAttributes();
        int i = 0;
        // NamedNodeMap is live: removing an item shifts the next one into index i, so i advances
        // only when the attribute is kept. Example: name, cpu, type: cpu is removed at index 1,
        // type moves to 1 and is kept.
        while (nmAttrs != null && i < nmAttrs.getLength()) {
            final String attrName = nmAttrs.item(i).getNodeName();
            if ("name".equals(attrName) || "type".equals(attrName)) {
                i++;
            } else {
                nmAttrs.removeNamedItem(attrName);
            }
        }
        hostelem.setAttribute("licensed", "false");

        // Deletion of any kind of information in the host element
        while (hostelem.hasChildNodes()) {
            // Removing the first child each time empties the element without depending on indices
            // in a live child list.
            hostelem.removeChild(hostelem.getFirstChild());
        }
    }

    public void releaseSessionLicenses(final String sessionId) {
        // Public entry that frees tokens held under a session id. getEfComponentsTokens also uses
        // it on the system session when format 2.0 or later needs no base tokens.
        tokenAllocationTable.releaseSessionLicenses(sessionId);
    }

    HttpSession getSystemSession() {
        // Exposes the checker's own session, which holds base tokens under formats 1.0 and 1.1.
        return systemHttpSession;
    }

    public void releaseToken(final String sessionId, final String product) {
        // Releases by session id and product, unlike releaseSessionLicenses, which takes only the
        // session id.
        tokenAllocationTable.releaseToken(sessionId, product);

    }

}
