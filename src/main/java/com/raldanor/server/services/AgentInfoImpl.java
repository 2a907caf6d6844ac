package com.raldanor.server.services;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.w3c.dom.Element;

/**
 * This class implements information about a RaldaNor agent.
 * Note that host:port pairs are "bound" to users when they require authority
 * from the authentication service.
 */
public class AgentInfoImpl
implements AgentInfo {
    private static final long   serialVersionUID = -5725467205025948223L;
    private final String        name;
    private final String        authority;
    private final String        host;
    private final String        portAsString;
    /**
     * Host and port are final, so once the URL is cached it never needs to be cleared. It is not
     * transient, so a cached value is serialized too.
     */
    private String              url; // lazily computed in getUrl()
    private final String        file;
    /**
     * These migration flags are not serialized. readObject and the migration constructors set
     * them.
     */
    private transient boolean   loadedWithPortAsString;
    private transient boolean   loadedUsingOldAgentInfoImpl;

    /**
     * Constructor.
     *
     * @param host
     *            the host where the agent service is running, or null
     *            if it is running locally.
     * @param portAsString
     *            the port where the agent service is listening.
     * @param name
     *            the name of the agent service.
     * @param authority
     *            the name of the authority service used by the agent service.
     * @param file
     *            the service definition file that declares the agent service.
     */
    protected AgentInfoImpl(final String  host,
                            final String  portAsString,
                            final String  name,
                            final String  authority,
                            final String  file) {
        // Name and file are required. File is also the sole basis of equals and hashCode.
        if (Utils.isVoid(name)) {
            throw new IllegalArgumentException("The name argument cannot be void.");
        }
        if (Utils.isVoid(file)) {
            throw new IllegalArgumentException("The file argument cannot be void.");
        }
        // Void host and port are stored as null, so the rest of the class tests one form only.
        this.host = Utils.isVoid(host) ? null : host;
        this.portAsString = Utils.isVoid(portAsString) ? null : portAsString;
        this.name = name;
        this.authority = authority;
        this.file = file;
    }

    AgentInfoImpl(final String name,
                  final String authority,
                  final String file) {
        this(null, null, name, authority, file);
    }

    /**
     * Constructor.
     *
     * @param elem
     *            the XML element containing the definition of the agent service.
     * @param name
     *            the name of the agent service.
     * @param authority
     *            the name of the authority service used by the agent service.
     * @param file
     *            the service definition file that declares the agent service.
     */
    AgentInfoImpl(final Element  elem,
                  final String   name,
                  final String   authority,
                  final String   file) {
        // DOM getAttribute returns "" for a missing attribute. The main constructor turns that
        // into null.
        this(elem.getAttribute("host"),
             elem.getAttribute("port"),
             name,
             authority,
             file);
    }

    /**
     * Migrates an instance of the old <tt>AgentInfoImpl</tt> format.
     * @param agentInfo    the old instance of the class
     */
    public AgentInfoImpl(final OldAgentInfoImpl agentInfo) {
        // The old format keeps a numeric port, so 8080 becomes "8080". The flags are set after
        // this(...) and mark the instance for migration.
        this(agentInfo.host,
                String.valueOf(agentInfo.port),
                agentInfo.getName(),
                agentInfo.getAuthority(),
                agentInfo.getFile());
        loadedWithPortAsString = false;
        loadedUsingOldAgentInfoImpl = true;
    }

    /**
     * Migrates an instance of the old <tt>AgentInfoImpl</tt> format.
     * @param agentInfo    the old instance of the class
     */
    public AgentInfoImpl(final OldAgentInfoImplSvn6543 agentInfo) {
        this(agentInfo.host,
                String.valueOf(agentInfo.port),
                agentInfo.getName(),
                agentInfo.getAuthority(),
                agentInfo.getFile());
        // This differs from the other migration constructor only in loadedWithPortAsString being
        // true.
        loadedWithPortAsString = true;
        loadedUsingOldAgentInfoImpl = true;
    }

    /**
     * Returns the name of the agent service. This is the value
     * of the name attribute of the <code>&lt;ef:agent&gt;</code>
     * element in its service definition file.
     *
     * @return the name of the agent service.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the authority service used by this agent service.
     *
     * @return the name of the authority service used by this agent service.
     */
    @Override
    public String getAuthority() {
        return authority;
    }

    /**
     * Answers a boolean indicating if the agent service is running locally or on a
     * different host.
     *
     * @return true if the agent service is running locally, false otherwise.
     */
    @Override
    public boolean isLocal() {
        // The host is expanded first, so a host that expands to a void value also counts as local.
        return host == null || Utils.isVoid(Utils.expand(host));
    }

    /**
     * Returns the URL of the agent service.
     *
     * @return the URL of the agent service.
     */
    @Override
    public String getUrl() {
        if(url == null) {
            // With host "h" and port "8080" this yields "//h:8080". With no port it yields
            // "//h:-1".
            url = "//" + Utils.expand(host);
            if(!Utils.isVoid(portAsString)) {
                url += ":" + portAsString;
            } else {
                url += ":" + -1;
            }
        }
        return url;
    }

    /**
     * Return the name of the service definition file that declares this agent
     * service.
     *
     * @return the name of the service definition file that declares the agent
     * service.
     */
    @Override
    public String getFile() {
        return file;
    }

    /**
     * compares this object to his argument.
     * Returns true if, and only if, this object and his argument are defined
     * relative to the same filename.
     *
     * @param obj
     *            The other object.
     * @return true if this object is the same as the {@code obj} argument;
     * false otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        // Only the defining file is compared. Two agents from the same file are equal whatever
        // their host and port, which keeps equals consistent with hashCode.
        if (obj instanceof AgentInfoImpl) {
            AgentInfoImpl ai = (AgentInfoImpl) obj;
            return file.equals(ai.file);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "AgentInfo["
                + getUrl()
                + "/" + getName()
                + ", file=" + file
                + ", host=" + host
                + ", portAsString=" + portAsString
                + ", isLocal()=" + isLocal()
                + ", authority=" + authority
                + ']';
    }

    /**
     * Method called when de-serializing an object using a {@link java.io.ObjectInputStream}.
     * After the object has been de-serialized, {@link #setFields()} is called to set
     * the migration flags.
     *
     * @param in the {@link java.io.ObjectInputStream} the object is read from
     * @throws IOException if an I/O or a serialization error occurs.
     * @throws ClassNotFoundException if any of the classes of the object cannot be found.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject restores the non-transient fields, including any cached url. setFields
        // then resets the transient flags.
        in.defaultReadObject();
        setFields();
    }

    /**
     * Sets the <i>loadedWithPortAsString</i> flag and marks the instance as
     * not loaded from the old format.
     */
    private void setFields() {
        // An instance read by normal deserialization is treated as current format, with its port
        // already a string.
        loadedWithPortAsString = true;
        loadedUsingOldAgentInfoImpl = false;
    }

    /**
     * @return    retrieves the value of field portAsString
     */
    String portAsString() {
        return portAsString;
    }

    /**
     * @return return true if the instance was loaded with portAsString.
     */
    boolean loadedWithPortAsString() {
        return loadedWithPortAsString;
    }

    /**
     * @return    returns true if the instance load came from OldAgentInfoImpl
     * and must automatically be migrated.
     */
    boolean isOldFormat() {
        // True only for instances built by the two migration constructors.
        return loadedUsingOldAgentInfoImpl;
    }
}
