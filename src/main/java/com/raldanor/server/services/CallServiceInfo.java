package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.scheduler.CallServiceUtil;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.server.utils.ServerUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Simple wrapper for an ef:call-service element
 *
 */
public class CallServiceInfo {

    // XML document fields
    private static final String EF_CALL_SERVICE = "ef:call-service";

    private static final String EF_WITH_OPTION = "ef:with-option";
    private static final String SDF = "sdf";
    private static final String URI = "uri";
    private static final String USER = "user";
    private static final String REUSE_SPOOLER = "reuse-spooler";
    private static final String IGNORE_ERRORS = "ignore-errors";


    // fields
    private String serviceSdf;
    /**
     * Not final, because an empty sdf attribute is rewritten to null after it is read.
     */
    private final String serviceUri;

    private final Map<String, String[]> options;
    private final boolean isSystemCall;
    private final boolean reuseSpooler;
    private final boolean ignoreErrors;
    private final List<Trigger> triggers;

    /**
     * The user the service is called as
     */
    private User user;

    /**
     * Constructs the call definition from the element and the User.
     *
     * @param element
     *            the element to parse
     * @param user
     *            the user to use
     * @throws InvalidTriggerExcepion
     *             server side trigger exception
     * @throws CallServiceInfoException
     *             if the element is not valid
     */
    public CallServiceInfo(final Element element,
                           final User user)
    throws InvalidTriggerExcepion, CallServiceInfoException {
        this(element, false, user);
    }


    /**
     * Constructs a system call definition from the element only; the user
     * is read from the (user) attribute.
     *
     * @param element
     *            the element to parse
     * @throws InvalidTriggerExcepion
     *             server side trigger exception
     * @throws CallServiceInfoException
     *             if the element is not valid
     */
    public CallServiceInfo(final Element element)
    throws InvalidTriggerExcepion, CallServiceInfoException {
        this(element, true, null);
    }


    /**
     * Constructs the call definition.
     *
     * @param element
     *            the element to parse
     * @param isSystemCall
     *            whether or not the call is a system call
     * @param user
     *            the user to use, if this is a null and isSystemCall is
     *            true, the user will be read from (user) attribute
     * @throws InvalidTriggerExcepion
     *             server side trigger exception
     * @throws CallServiceInfoException
     *             if the element is not valid
     */
    private CallServiceInfo(final Element element,
                            final boolean isSystemCall,
                            final User user)
    throws InvalidTriggerExcepion, CallServiceInfoException {

        // The node name is compared literally, including the "ef:" prefix, so any other prefix is
        // rejected.
        if (!element.getNodeName().equals(EF_CALL_SERVICE)) {
            getLog().error("Invalid tag, expected (" + EF_CALL_SERVICE
                    + "), was (" + element.getNodeName() + ")");
            throw new CallServiceInfoException("Invalid tag, expected ("
                    + EF_CALL_SERVICE + "), was ("
                    + element.getNodeName() + ")");
        }

        this.isSystemCall = isSystemCall;

        // begin get xml data
        this.serviceSdf = element.getAttribute(SDF);
        // A missing sdf attribute arrives as "" and is stored as null, so null alone means "no
        // sdf".
        if (this.serviceSdf.isEmpty()){
            this.serviceSdf = null;
        }
        this.serviceUri = element.getAttribute(URI);
        if (Utils.isVoid(this.serviceUri)) {
            getLog().error("Service URI not specified");
            throw new CallServiceInfoException("Service URI not specified");
        }

        // get user
        String u = Utils.expand(element.getAttribute(USER));
        // A user passed by the caller always wins. Only system calls may take the user from the
        // attribute.
        if (user != null) {
            // If there is a user specified in the user job call, we
            // use that, ignoring a possible user attribute in the
            // calling element <ef:call-service>
            assert !isSystemCall;
            if (element.hasAttribute(USER)) {
                getLog().warn("You cannot specify the (" + USER
                        + ") attribute when emitting a <"
                        + EF_CALL_SERVICE
                        + ">, ignoring the specified user " + "("
                        + u + ")");
            }
            this.setUser(user);
        } else {
            // With no user passed in, only a system call that carries a user attribute is
            // accepted.
            if (!isSystemCall || !element.hasAttribute(USER)) {
                getLog().error("No user specified");
                throw new CallServiceInfoException(
                        "No user specified");
            }
            // before autobinding the system user we need to
            // retrieve the current authority
            String authority = ServerUtils.getAuthority(
                    this.serviceSdf, this.serviceUri);
            // The authority is resolved from sdf and uri first, because binding the new user needs
            // it.
            this.setUser(new User(u), authority);
        }

        // end get user

        this.reuseSpooler = XMLUtils.getAttributeAsBoolean(element,
                REUSE_SPOOLER, false, this.getLog());
        // Missing reuse-spooler and ignore-errors attributes default to false.
        this.ignoreErrors = XMLUtils.getAttributeAsBoolean(element,
                IGNORE_ERRORS, false, this.getLog());

        // Collects every ef:with-option descendant, not only the direct children.
        this.options = CallServiceInfo.findParameters(element);

        // <ef:trigger> elements
        NodeList triggersNodes = element.getElementsByTagName("ef:trigger");
        // A null node list is counted as zero for the log only. The list itself is still passed to
        // createTriggers.
        int numTriggers = triggersNodes == null ? 0 : triggersNodes.getLength();
        getLog().debug("Found (" + numTriggers + ") service triggers");
        this.triggers = CallServiceUtil.createTriggers(triggersNodes, isSystemCall);
    }
    /**
     * Binds a user to the given authority and makes the user use it.
     *
     * @param user
     *            the user to bind
     * @param authority
     *            the authority to bind against
     */
    private void setUser(final User user,
                         final String authority) {
        // The user must be assigned first, because rebind and use act on this.user.
        this.setUser(user);
        this.user.rebind(authority);
        this.user.use(authority);
    }

    private void setUser(final User user) {
        this.user = user;
    }

    /**
     * Collects the ef:with-option elements beneath the given element.
     *
     * @param withOptionParent
     *            Given element may have one or many ef:with-option elements
     * @return Map from the <b>id</b> of each element to its expanded
     *         <b>value</b>; elements without id or value are skipped
     */
    private static Map<String, String[]> findParameters(
            final Element withOptionParent) {
        // For an element, getTextContent never returns null, so an option with an empty body still
        // gets an entry. A later option with the same id overwrites an earlier one. id "a" with
        // text "x" gives {"a": ["x"]}.
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        NodeList paramList = withOptionParent
                .getElementsByTagName(EF_WITH_OPTION);
        final int length = paramList.getLength();
        for (int i = 0; i < length; i++) {
            Element param = (Element) paramList.item(i);
            String key = param.getAttribute("id");
            String value = param.getTextContent();
            if (Utils.isVoid(key) || value == null) {
                continue;
            }
            value = Utils.expand(value);
            parameters.put(key, new String[] { value });
        }
        return parameters;
    }

    // getters / setters
    /**
     * @return the serviceSdf
     */
    public String getServiceSdf() {
        return this.serviceSdf;
    }

    public String getServiceUri() {
        return this.serviceUri;
    }

    /**
     * @return the hashmap of available options
     */
    public Map<String, String[]> getOptions() {
        // Returns the internal map itself, so changes made by callers show up here.
        return this.options;
    }

    public boolean isSystemCall() {
        return this.isSystemCall;
    }

    public boolean isReuseSpooler() {
        return this.reuseSpooler;
    }

    public boolean ignoreErrors() {
        return this.ignoreErrors;
    }

    public List<Trigger> getTriggers(){
        // This is a read-only view, not a copy, of the list built by createTriggers.
        return Collections.unmodifiableList(this.triggers);
    }

    public User getUser() {
        return this.user;
    }

    private Log getLog() {
        // The logger is looked up on every call, keyed by the runtime class.
        return LogFactory.getLog(this.getClass());
    }
}
