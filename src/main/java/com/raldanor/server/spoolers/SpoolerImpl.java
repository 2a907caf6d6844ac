/*
 * Implements a spooler: a per-owner working directory on the server, with a lifetime, an agent,
 * metadata and guests, that can be written to an object stream and read back. The store-based
 * constructor builds the directory under "<base>/<owner>/<unique name>", derives the agent-side
 * path from it, and seeds TTL and metadata; the stream constructor restores the same fields in the
 * order save writes them, converting older agent and metadata forms. TTL and expiration time are
 * updated together under the instance lock, guests are guarded by their own map's lock, and a
 * one-way serverLocalEnabled flag limits when the agent may be treated as local.
 */
package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.io.IOUtils;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.RaldanorProperties;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImpl;
import com.raldanor.server.services.OldAgentInfoImplSvn6543;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Identity is the spooler directory's name only, so two instances with the same leaf directory
 * name are equal regardless of owner, TTL or metadata.
 */
public class SpoolerImpl implements Spooler {

    /**
     * Fixed serial version, while save and the stream constructor write and read the fields by
     * hand in a set order.
     */
    private static final long serialVersionUID = 5489633922016335780L;

    /**
     * Wraps an agent so that it is reported as local to the EF server.
     */
    public static class AgentInfoWrapper implements AgentInfo {
        /**
         * Every AgentInfo call except isLocal is forwarded to this wrapped agent; forceServerLocal
         * unwraps it again through getWrappedAgentInfo.
         */
        private final AgentInfo agentInfo;

        private AgentInfoWrapper(AgentInfo agentInfo) {
            this.agentInfo = agentInfo;
        }

        AgentInfo getWrappedAgentInfo() {
            return agentInfo;
        }

        @Override
        public String getName() {
            return agentInfo.getName();
        }

        @Override
        public String getAuthority() {
            return agentInfo.getAuthority();
        }

        /**
         * Return the agent URL
         */
        @Override
        public String getUrl() {
            return agentInfo.getUrl();
        }

        /**
         * Return true if this agent is currently running in the EFserver jvm
         */
        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public String getFile() {
            return agentInfo.getFile();
        }

        @Override
        public int hashCode() {
            // Delegating hashCode and equals lets a wrapper and its wrapped agent hash alike, so
            // swapping one for the other keeps lookups by agent working.
            return agentInfo.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return agentInfo.equals(obj);
        }

        @Override
        public String toString() {
            return "AgentInfo[" + getUrl() + "/" + getName() + ", isLocal=true" + ", authority=" + getAuthority()
                    + "]";
        }
    }

    private static final TimeZone DEFAULT_TZ = TimeZone.getDefault();
    /*
     * Default spooler parent directory name if the user has not been specified (on
     * spooler creation).
     */
    private static final String SPOOLER_PATH_DEFAULT_USERNAME = "_default";

    /**
     * Keys listed in EF_READONLY_METADATA_NAMES; setMetadata and removeMetadata refuse to change
     * or remove any key found here.
     */
    private static final Set<String> readonlyMetadataSet = new HashSet<>(
                                    Arrays.asList(EF_READONLY_METADATA_NAMES));
    /**
     * Transient and created lazily by getLog, so it is null after deserialization until first use.
     */
    private transient Log log;
    private String alias;
    private long expirationTime;
    /**
     * Milliseconds of life; Long.MAX_VALUE means the spooler never expires and 0 makes canLive
     * always true.
     */
    private long timeToLive = -1;
    private User owner;
    private final boolean shared;
    private AgentInfo agentInfo;
    private final long creationTime;
    private final Map<String, Metadata> metadata;
    private final Map<String, SpoolerGuest> guests;
    /**
     * Transient and looked up lazily by getServiceDefinitionStore, so a deserialized spooler finds
     * the store on first need.
     */
    private transient ServiceDefinitionStore store;
    /*
     * serverBasePath: the base directory where all the spoolers reside
     */
    private final File serverBasePath;
    /*
     * serverPath: the directory where the current spooler is located
     */
    private final File serverPath;
    /*
     * agentAbstractPath: abstract name which maps to the directory visible by the
     * agent, where the spooler must be created. In case of a "localAgent" (i.e.,
     * "collocated"), this will point to the same path as serverPath.
     */
    private File agentAbstractPath;
    /*
     * The following path is dynamic - in the sense that is not serialized, instead it is evaluated when the session
     * spooler is requested (and get cached for further calls). See getWorkingDirectory();
     */
    private transient File agentPath;
    /**
     * One-way latch: setServerLocalEnabled can only move it from true to false, never back.
     */
    private boolean serverLocalEnabled = true;

    @SuppressWarnings("unchecked")
    public SpoolerImpl(ObjectInputStream in) throws ClassNotFoundException, IOException {
        // Fields are read in exactly the order save writes them; changing either method alone
        // breaks reading saved spoolers.
        serverBasePath = (File) in.readObject();
        serverPath = (File) in.readObject();
        agentAbstractPath = (File) in.readObject();
        agentInfo = (AgentInfo) in.readObject();

        /*
         * migration code:
         */
        if (agentInfo instanceof OldAgentInfoImpl) {
            agentInfo = new AgentInfoImpl((OldAgentInfoImpl) agentInfo);
        } else if (agentInfo instanceof OldAgentInfoImplSvn6543) {
            agentInfo = new AgentInfoImpl((OldAgentInfoImplSvn6543) agentInfo);
        }
        /*  end of migration code */

        alias = in.readUTF();
        creationTime = in.readLong();
        expirationTime = in.readLong();
        shared = in.readBoolean();

        owner = User.readUser(in);

        // A stream that ends before the TTL value throws here; the TTL is then rebuilt as
        // expiration minus creation, e.g. created at 1000 and expiring at 61000 gives 60000.
        try {
            timeToLive = in.readLong();
        } catch (Exception e) {
            getLog().warn(
                    "Old spooler without 'sysTTL'", e);
            timeToLive = expirationTime - creationTime;
        }
        metadata = readMetadata(in);
        // Spoolers read without a type are treated as "data", so getType always finds a value
        // after this constructor.
        if (!metadata.containsKey("EF_SPOOLER_TYPE")) {
            metadata.put("EF_SPOOLER_TYPE", new Metadata("EF_SPOOLER_TYPE", "data"));
        }
        guests = readGuests(in);
        // A restored spooler can never be forced to act as a local agent: the latch is switched
        // off for good.
        setServerLocalEnabled(false);
    }

    private ServiceDefinitionStore getServiceDefinitionStore() {
        // Utils.locate is only called on first use; the result is cached in the transient field.
        if (store == null) {
            store = Utils.locate(ServiceDefinitionStore.class);
        }
        return store;
    }

    @SuppressWarnings("unchecked")
    private Map<String, SpoolerGuest> readGuests(ObjectInputStream in) {
        Map<String, SpoolerGuest> readGuests;
        // Any failure reading the guest map, including a cast failure or a truncated stream,
        // yields an empty map instead of failing the whole spooler.
        try {
            final Map<String, SpoolerGuest> readObject = (HashMap<String, SpoolerGuest>) in.readObject();
            readGuests = readObject;
        } catch (Exception e) {
            // owner is read before guests and metadata, so it is already known here for the log
            // message.
            final String username = owner != null ? owner.getUsername() : "UNKNOWN";
            if (getLog().isInfoEnabled()) {
                getLog().info(
                        "Spooler (" + getInnerName() + ") + owner (" + username
                                + ") has no 'guests' - integrating with a new empty guest Set");
            }
            readGuests = createGuestMap();
        }
        return readGuests;
    }

    private static Map<String, SpoolerGuest> createGuestMap() {
        return new HashMap<>();
    }

    /**
     * Returns the metadata read from the stream as a Metadata map, converting String values, or a
     * new empty map when reading fails or nothing usable was read.
     */
    @SuppressWarnings({"unchecked"})
    private Map<String, Metadata> readMetadata(ObjectInputStream in) {

        Map<String, ?> tmpRawMetadata = null;
        try {
            Map<String, ?> readObject = (Map<String, ?>) in.readObject();
            tmpRawMetadata = readObject;
        } catch (Exception e) {
            final String username = owner != null ? owner.getUsername() : "UNKNOWN";
            if (getLog().isInfoEnabled()) {
                getLog().info(
                        "Spooler (" + getInnerName() + ") + owner (" + username
                                + ") has no 'metadata' - integrating with a new metadata Map");
            }
        }
        Map<String, Spooler.Metadata> tmpMetadata = null;
        /*
         * Older spoolers stored metadata values as plain Strings: the first value that is either a String or a
         * Metadata tells which format was read, and String values are migrated to Metadata instances.
         */
        if (tmpRawMetadata != null && !tmpRawMetadata.isEmpty()) {
            Object value;
            for (Iterator<?> iterator = tmpRawMetadata.values().iterator(); iterator.hasNext();) {
                value = iterator.next();
                if (value instanceof String) {
                    Map<String, String> tmpM = (Map<String, String>) tmpRawMetadata;
                    tmpMetadata = migrateOldMetadata(tmpM);
                    break;
                }
                if (value instanceof Spooler.Metadata) {
                    Map<String, Metadata> tmpM = (Map<String, Metadata>) tmpRawMetadata;
                    tmpMetadata = tmpM;
                    break;
                }
            }
        }
        /*  end of migration code */
        if (tmpMetadata == null) {
            tmpMetadata = createMetadataMap();
        }
        return tmpMetadata;
    }

    /**
     * Each String value becomes a Metadata keyed by the same name, e.g. "EF_SPOOLER_TYPE" to
     * "data" becomes Metadata("EF_SPOOLER_TYPE", "data").
     */
    private static Map<String, Spooler.Metadata> migrateOldMetadata(Map<String, String> tmpMetadataOld) {
        Map<String, Spooler.Metadata> result = createMetadataMap();
        /* migrate old metadata from String type to new type */
        for (Map.Entry<String, String> entry : tmpMetadataOld.entrySet()) {
            result.put(entry.getKey(), new Spooler.Metadata(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    @SuppressFBWarnings(value = "NP_NULL_ON_SOME_PATH", justification = "We rely on Utils.locate not returning a null value")
    protected SpoolerImpl(final ServiceDefinitionStore store, final SpoolerInfo info, final User owner) {

        // Order matters: serverPath must exist before getBaseSubPath is used to derive the agent
        // path on the next lines.
        serverBasePath = new File(Utils.expand(info.serverPath()));
        serverPath = createSpoolerDir(serverBasePath.getAbsolutePath(), info.type(), owner);
        agentAbstractPath = expandAgentPath(info.agentPath(), getBaseSubPath(), owner);
        alias = "";
        creationTime = System.currentTimeMillis();
        metadata = createMetadataMap();
        guests = createGuestMap();
        shared = false;
        // setTTL needs creationTime and the lock only; the expiration time it computes is relative
        // to now, not to creationTime.
        setTTL(info.timeToLive());
        setAgent(store.getAgentInfo(info.agentName()));
        setUser(owner);
        // These three puts go straight into the map and are not filtered by the read-only check in
        // setMetadata.
        metadata.put("EF_SPOOLER_TYPE", new Metadata("EF_SPOOLER_TYPE", info.type()));
        metadata.put("EF_SPOOLER_HIDDEN", new Metadata("EF_SPOOLER_HIDDEN", String.valueOf(info.hidden())));
        metadata.put("EF_SPOOLER_PROJECT", new Metadata("EF_SPOOLER_PROJECT", Utils.getProperty(
                "ef.spooler.default.project", "Default")));
        // The latch starts true, so this leaves server-local support enabled for spoolers created
        // this way.
        setServerLocalEnabled(true);
    }

    /**
     * Expands the agent path with the owner's session settings and appends the given sub path.
     */
    private File expandAgentPath(String agentPath, String subPath, User owner) {
        RaldanorProperties efprops = new RaldanorProperties(false);
        String expandedAgentPath = owner != null ?
                efprops.getProperty(agentPath, getUserSessionProperties(owner))
                        : agentPath;

        return new File(expandedAgentPath, subPath);
    }

    /**
     * Gives the last two path steps of serverPath, e.g. "/spool/alice/tmp123.ef" yields
     * "alice/tmp123.ef" (with the platform separator), so the agent directory mirrors the server
     * layout.
     */
    private String getBaseSubPath() {
        return serverPath.getParentFile().getName() + File.separator + serverPath.getName();
    }

    /**
     * Creates a spooler sharing the paths and creation time of the given one; metadata and guests start empty.
     *
     * @param spooler
     */
    protected SpoolerImpl(SpoolerImpl spooler) {
        // Only paths, creation time and the server-local flag are taken from the source; alias,
        // TTL, owner, agent and agent path stay at their defaults, and the type metadata is not
        // set.
        serverBasePath = spooler.getServerBasePath();
        serverPath = spooler.getServerPath();
        creationTime = spooler.creationTime();
        metadata = createMetadataMap();
        guests = createGuestMap();
        shared = false;
        // Because of the latch, the new spooler ends up disabled if the source is disabled, and
        // stays enabled otherwise.
        setServerLocalEnabled(spooler.isServerLocalEnabled());
    }

    private static Map<String, Metadata> createMetadataMap() {
        return new HashMap<>();
    }

    @Override
    public void resetAgent(final SpoolerInfo info) {
        if (info != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("SpoolerInfo (" + info + ")");
            }
            // The agent lookup runs outside the instance lock; only the decision and the
            // assignment are locked.
            final AgentInfo newAgentInfo = getServiceDefinitionStore().getAgentInfo(info.agentName());
            synchronized (this) {
                // An unknown agent name (null lookup) leaves the current agent unchanged.
                if (newAgentInfo != null) {
                    // Once server-local is disabled, switching to a local agent is silently
                    // ignored, while switching to any non-local agent is still allowed.
                    if (newAgentInfo.isLocal() && !isServerLocalEnabled()) {
                        // cannot change from non-local to local agent
                    } else {
                        setAgent(newAgentInfo);
                    }
                }
            }
        }
    }

    @Override
    public void resetTTL(final SpoolerInfo info) {
        if (info != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("SpoolerInfo (" + info + ")");
            }
            synchronized (this) {
                setTTL(info.timeToLive());
            }
        }
    }

    @Override
    public void setTTL(final long ttl) {
        // Long.MAX_VALUE is the never-expire marker and takes the fixed far-future expiration path
        // instead of adding to the current time, which would overflow.
        if (ttl == Long.MAX_VALUE) {
            setNeverEndingTTL();
        } else {
            synchronized (this) {
                // Both fields change under the lock so readers never see a TTL with a stale
                // expiration; e.g. ttl 60000 at time 1000 gives expiration 61000.
                timeToLive = ttl;
                expirationTime = System.currentTimeMillis() + timeToLive;
            }
        }
        // The log reads the fields after the lock is released, so it may show a concurrent update.
        if (getLog().isDebugEnabled()) {
            getLog().debug("timeToLive (" + timeToLive + "), expirationTime (" + expirationTime + ")");
        }
    }

    @Override
    public void extendOrReplaceTTL(final long ttl) {
        if (ttl == Long.MAX_VALUE) {
            setNeverEndingTTL();
        } else {
            synchronized (this) {
                if (livesForever()) {
                    setTTL(ttl);
                } else {
                    setTTL(ttl + (getExpirationTime() - System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * Expiration becomes January 1 of year 9999 at the current time of day in the default time
     * zone, with the TTL set to the Long.MAX_VALUE marker.
     */
    private void setNeverEndingTTL() {
        getLog().debug("Setting neverending TTL on spooler " + getName());
        final GregorianCalendar calendar = new GregorianCalendar();
        final int foreverTtlYear = 9999;
        calendar.set(foreverTtlYear, 0, 1);
        synchronized (this) {
            timeToLive = Long.MAX_VALUE;
            expirationTime = calendar.getTimeInMillis();
        }
    }

    @Override
    public void setExpirationTime(final long expirationTime) {
        synchronized (this) {
            this.expirationTime = expirationTime;
            // The TTL is derived from now, e.g. an expiration 5000 ms in the future gives 5000; a
            // past expiration gives a negative TTL.
            this.timeToLive = expirationTime - System.currentTimeMillis();
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Spooler (" + getInnerName() + "), timeToLive (" + timeToLive + "), expirationTime ("
                            + expirationTime + ")");
        }
    }

    /**
     * Sets both values exactly as given, without deriving one from the other, as used when
     * restoring a known state.
     */
    protected void setExpirationTTLTimes(final long expirationTime, final long timeToLive) {
        synchronized (this) {
            this.expirationTime = expirationTime;
            this.timeToLive = timeToLive;
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug(
                    "Spooler (" + getInnerName() + "), timeToLive (" + timeToLive + "), expirationTime ("
                            + expirationTime + ")");
        }
    }

    /**
     * Creates the spooler directory ""<spoolerBasePath>/<spoolerParentDirName>/<spoolerName>"".
     *
     * <ul>
     * <li><spoolerBasePath> - The base path of the spooler directory.</li>
     * <li><spoolerParentDirName> - The name of the parent directory of spooler.</li>
     * <li><spoolerName> - The directory name of the spooler residing in <spoolerParentPath>></li>
     * </ul>
     *
     * @param spoolerBasePath
     * @param type
     * @param owner
     * @return
     */
    protected synchronized File createSpoolerDir(final String spoolerBasePath, final String type, final User owner) {
        // The base path is expanded with the owner's session settings; if that fails or the place
        // is not writable, the EF_SPOOLER_DIR property is used instead.
        String expandedSpoolerBasePath = expandDir(spoolerBasePath, Utils.getProperty("EF_SPOOLER_DIR"), owner);
        /* unless we are creating a tmp spooler (user==null), this is the spooler parent name */
        String spoolerParentName = getSpoolerParentDirName(owner);
        getLog().debug("Spooler base (" + expandedSpoolerBasePath + "), parent directory (" + spoolerParentName
                + ")");

        File spoolerParentDir = new File(expandedSpoolerBasePath, spoolerParentName);
        // A missing parent directory that cannot be created aborts creation with
        // SpoolerCreateException.
        if (!spoolerParentDir.exists()) {
            if (!spoolerParentDir.mkdirs()) {
                getLog().warn(
                        "Unable to create (" + spoolerParentDir
                                + ") directory or one of its parents");
                throw new SpoolerCreateException(spoolerParentDir);
            }
        }
        /*
         * Create a temporary spooler to get the spooler name. The nonexistent
         * "spoolerName" will be the last step of the directory: xxxxxx.yyy
         */
        String spoolerName;
        // The suffix encodes the type: "data" gives ".ef", any other type such as "report" gives
        // ".report.ef".
        String suffix = ".ef";
        if (!"data".equals(type)) {
            suffix = "." + type + suffix;
        }
        try {
            // createTempFile picks a name that does not yet exist in the parent directory; the
            // file is deleted straight away and the name is reused for the spooler directory.
            File f = File.createTempFile("tmp", suffix, spoolerParentDir);
            spoolerName = f.getName();
            if (!f.delete()) {
                getLog().error(String.format("Unable to delete tmp file '%s'", f));
            }
        } catch (IOException io) {
            getLog().error(
                    "Unable to create the spooler temp file beneath (" + spoolerParentDir
                            + ")", io);
            // When no temp file can be made, the name is built from creationTime and the suffix,
            // which is not checked for uniqueness.
            spoolerName = "tmp" + creationTime + suffix;
        }
        final File spoolerDir = new File(spoolerParentDir, spoolerName);
        // An existing directory of that name is reused; only a failed mkdirs aborts.
        if (!spoolerDir.exists()) {
            if (!spoolerDir.mkdirs()) {
                getLog().warn(
                        "Unable to create (" + spoolerDir + ") directory or one of its parents");
                throw new SpoolerCreateException(spoolerDir);
            }
        }
        getLog().debug("Created spooler directory ( " + spoolerDir + ")");
        return spoolerDir;
    }

    @Override
    public String getName() {
        // A non-void alias wins; otherwise the directory name is the public name.
        if (hasAlias()) {
            return getAlias();
        }
        return getInnerName();
    }

    @Override
    public void setName(String alias) {
        setAlias(alias);
    }

    protected boolean hasAlias() {
        return !Utils.isVoid(alias);
    }

    protected String getAlias() {
        return alias;
    }

    protected void setAlias(String alias) {
        this.alias = alias;
    }

    protected void setAgent(final AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    @Override
    public AgentInfo getAgent() {
        return agentInfo;
    }

    @Override
    public synchronized void save(final ObjectOutputStream out) throws IOException {
        out.writeObject(serverBasePath);
        out.writeObject(serverPath);
        out.writeObject(agentAbstractPath);
        out.writeObject(agentInfo);
        out.writeUTF(alias);
        out.writeLong(creationTime);
        out.writeLong(expirationTime);
        out.writeBoolean(shared);
        out.writeObject(owner);
        out.writeLong(timeToLive);
        out.writeObject(metadata);
        out.writeObject(guests);
    }

    @Override
    public long creationTime() {
        return creationTime;
    }

    @Override
    public long ttl() {
        return getTimeToLive();
    }

    @Override
    public long lifeTime() {
        return getExpirationTime();
    }

    @Override
    public synchronized boolean canLive() {
        // TTL 0 or the forever marker means the spooler is always alive; otherwise it lives
        // strictly before the expiration time.
        boolean canLive = (ttl() == 0 || livesForever());
        if (!canLive) {
            canLive = System.currentTimeMillis() < getExpirationTime();
        }
        return canLive;
    }

    /**
     *
     * @return the live time
     */
    protected long getTimeToLive() {
        return timeToLive;
    }

    /**
     *
     * @return the spooler expiration time
     */
    protected long getExpirationTime() {
        return expirationTime;
    }

    private void setUser(final User user) {
        // A null user leaves the owner unset; otherwise a duplicate is stored rather than the
        // caller's object.
        if (user == null) {
            return;
        }
        owner = user.duplicate();
    }

    @Override
    public void refresh() {
        /*
         * Do nothing.
         */
    }

    @Override
    public String getOwnerName() {
        // Returns an empty string, never null, when there is no owner.
        return owner != null ? owner.getUsername() : "";
    }

    /**
     * Gives back the parent directory name of the "expanded" spooler path. The name is the username of the owner of the
     * spooler, except when the user is null (creating a "temporary" spooler) or its user name is empty or null, in
     * which cases a default name is returned.
     *
     * @param user - i.e. owner of the new spooler
     * @return The name of the parent spooler directory.
     */
    String getSpoolerParentDirName(final User user) {
        // Defaults to "_default" for a null user or a void username, so temporary spoolers share
        // that parent directory.
        String name = SPOOLER_PATH_DEFAULT_USERNAME;
        if (user != null && !Utils.isVoid(user.getUsername())) {
            name = user.getUsername();
        }
        if (getLog().isDebugEnabled()) {
            getLog().debug("using username (" + name + ") to create spooler dir");
        }
        return name;
    }

    /**
     *
     * @param abstractDir - the spooler abstract base path
     * @param defaultDir - the default base path
     * @param user - the user owner of the spooler
     * @return
     */
    private String expandDir(final String abstractDir, final String defaultDir, final User user) {
        // Returns the expanded path when it can be used, else defaultDir: a leftover "$" after
        // expansion, a missing directory whose parent is not writable, or an existing directory
        // that is not writable all fall back.
        Properties userSessionSettings = getUserSessionProperties(user);

        String dynamicBasedir = Utils.expand(abstractDir, userSessionSettings);

        if (!Utils.isExpanded(dynamicBasedir, "$")) {
            getLog().warn(
                    "Spooler root dir has not been expanded (" + dynamicBasedir + "), returning default spooler dir ("
                            + defaultDir + ")");
            return defaultDir;
        }
        // verifica fs
        final File dynamicBasedirFile = new File(dynamicBasedir);
        // A missing directory is accepted when its parent is writable, since createSpoolerDir will
        // create it later with mkdirs.
        if (!dynamicBasedirFile.exists()) {
            final File parentDynBasedirFile = dynamicBasedirFile.getParentFile();
            if (parentDynBasedirFile != null && parentDynBasedirFile.canWrite()) {
                return dynamicBasedir;
            } else {
                getLog().warn("Spooler root dir (" + dynamicBasedir
                        + ") does not exist. EF Server user cannot write into the parent dir." +
                        "Returning default spooler dir (" + defaultDir + ")");
                return defaultDir;
            }
        }
        if (dynamicBasedirFile.canWrite()) {
            return dynamicBasedir;
        }
        getLog().warn("EF Server user cannot write into the Spooler root dir (" + dynamicBasedir + ")");
        return defaultDir;
    }

    Properties getUserSessionProperties(final User user) {
        // Each session value is stored by its toString; EF_USER is set last and so overrides any
        // session setting of the same name.
        Properties userSessionSettings = new Properties();

        if (user != null) {
            final Map<String, SessionValue> sessionSettings = user.getSessionSettings();
            for (Map.Entry<String, SessionValue> entry : sessionSettings.entrySet()) {
                userSessionSettings.setProperty(entry.getKey(), entry.getValue().toString());
            }
            if (!Utils.isVoid(user.getUsername())) {
                userSessionSettings.setProperty("EF_USER", user.getUsername());
            }
        }
        return userSessionSettings;
    }

    @Override
    public String getBaseDir() {
        // Two levels above the spooler directory, i.e. the expanded base path above the owner
        // directory.
        return serverPath.getParentFile().getParentFile().getAbsolutePath();
    }

    @Override
    public String getURI() {
        return "spooler://" + getWorkingDirectory().getAbsolutePath().replace("\\", "/");
    }

    /**
     *
     * @return the working directory of the spooler.
     */
    @Override
    public File getWorkingDirectory() {
        File workingDir;
        // On the agent side the abstract path is expanded once and cached in the transient
        // agentPath; on the server side serverPath is used as is.
        if (Utils.makeUtils().onAgentSide()) {
            if (agentPath == null) {
                agentPath = new File(Utils.expand(getAgentAbstractPath().getPath()));
            }
            workingDir = agentPath;
        } else {
            workingDir = serverPath;
        }
        return workingDir;
    }

    /**
     * @return the serverBasePath
     */
    protected File getServerBasePath() {
        return serverBasePath;
    }

    /**
     * @return the serverPath
     */
    protected File getServerPath() {
        return serverPath;
    }

    /**
     * @param agentAbstractPath the agentAbstractPath to set
     */
    protected void setAgentAbstractPath(File agentAbstractPath) {
        this.agentAbstractPath = agentAbstractPath;
    }

    /**
     * @return the agentAbstractPath
     */
    protected File getAgentAbstractPath() {
        return agentAbstractPath;
    }

    @Override
    public int length(final boolean countHiddenFiles) {
        // -1 only when there is no working directory; 0 when listing returns null, such as for a
        // missing directory.
        int len = -1;
        if (this.getWorkingDirectory() != null) {
            File[] files = this.getWorkingDirectory().listFiles();
            len = 0;
            if (files != null) {
                if (countHiddenFiles) {
                    len = files.length;
                } else {
                    for (File file : files) {
                        // Hidden files, as decided by IOUtils.isHidden, are skipped when not
                        // counted.
                        if (!IOUtils.isHidden(file)) {
                            len++;
                        }
                    }
                }
            }
        }
        return len;
    }

    protected User getOwner() {
        return owner;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof SpoolerImpl) {
            SpoolerImpl s = (SpoolerImpl) obj;
            return getInnerName().equals(s.getInnerName());
        }
        return false;
    }

    protected String getInnerName() {
        return serverPath.getName();
    }

    @Override
    public int hashCode() {
        return getInnerName().hashCode();
    }

    @Override
    public String toString() {
        return "Spooler(dir=" + getWorkingDirectory() + ", CreationTime=("
                + DateFormatUtils.format(creationTime(), "yyyy-MM-dd HH:mm:ss", DEFAULT_TZ) + "), Expiration=("
                + DateFormatUtils.format(getExpirationTime(), "yyyy-MM-dd HH:mm:ss", DEFAULT_TZ) + "), TTL=("
                + getTimeToLive() + "), Type=" + getType() + ")";
    }

    @Override
    public String getType() {
        // Relies on EF_SPOOLER_TYPE being present; a missing entry makes this throw
        // NullPointerException.
        return getMetadata("EF_SPOOLER_TYPE").getValue();
    }

    private Log getLog() {
        if (log == null) {
            log = LogFactory.getLog(SpoolerImpl.class);
        }
        return log;
    }

    @Override
    public SpoolerGuest getGuest(final String user) {
        // Guest access locks the guest map itself, not the instance, so it does not wait on TTL or
        // metadata updates.
        synchronized (guests) {
            return guests.get(user);
        }
    }

    @Override
    public Set<SpoolerGuest> getGuests() {
        /* Always return a defensive copy in order to avoid exception ConcurrentModification */
        synchronized (guests) {
            // A copy is returned so callers can iterate while other threads change the guests.
            return new HashSet<>(guests.values());
        }
    }

    @Override
    public void setGuests(final Set<SpoolerGuest> guests) {
        synchronized (this.guests) {
            // Replaces the whole guest set, keyed by each guest's id; a later guest with the same
            // id overwrites an earlier one.
            this.guests.clear();
            for (SpoolerGuest spoolerGuest : guests) {
                this.guests.put(spoolerGuest.getId(), spoolerGuest);
            }
        }
    }

    @Override
    public void add(final SpoolerGuest guest) {
        synchronized (guests) {
            guests.put(guest.getId(), guest);
        }
    }

    @Override
    public void remove(final SpoolerGuest guest) {
        synchronized (guests) {
            guests.remove(guest.getId());
        }
    }

    @Override
    public boolean hasGuest(final String user) {
        return user != null && getGuestsMap().get(user) != null;
    }

    protected Map<String, SpoolerGuest> getGuestsMap() {
        return guests;
    }

    @Override
    public boolean belongsTo(final User user) {
        // False when there is no owner; otherwise ownership is decided by User.equals.
        return getOwner() != null && getOwner().equals(user);
    }

    @Override
    public void setGroupGuests(String group, Map<String, String> users) {
        synchronized (guests) {
            for (Map.Entry<String, String> user : users.entrySet()) {
                final String username = user.getKey();
                final String realname = user.getValue();
                final SpoolerGuest newGuest;
                // hasGuest, add and getGuest lock the same guest map again, which the reentrant
                // lock allows.
                if (!hasGuest(username)) {
                    newGuest = SpoolerGuest.newSpoolerGuest(username);
                    add(newGuest);
                } else {
                    newGuest = getGuest(username);
                }
                newGuest.setName(realname);
                newGuest.addGroup(group);
            }
            // The iterator's remove is used so entries can be dropped while walking the map.
            for (Iterator<SpoolerGuest> iterator = getGuestsMap().values().iterator(); iterator.hasNext();) {
                SpoolerGuest guest = iterator.next();
                if (!users.containsKey(guest.getId())) {
                    guest.removeGroup(group);
                    if (guest.getGroups().isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.service.Spooler#getMetadata(java.lang.String)
     */
    @Override
    public synchronized Metadata getMetadata(final String key) {
        return metadata.get(key);
    }

    @Override
    public synchronized void setMetadata(String key, String value) {
        // Goes through the Metadata overload so the read-only check applies here too.
        setMetadata(new Metadata(key, value));
    }

    @Override
    public synchronized void setMetadata(Metadata md) {
        final String metadataKey = md.getKey();
        // Read-only keys are logged and ignored rather than rejected with an exception.
        if (isReadOnly(metadataKey)) {
            getLog().warn("Spooler (" + getURI() + ") - metadata (" + metadataKey + ") cannot be changed.");
        } else {
            metadata.put(metadataKey, md);
        }
    }

    protected final boolean isReadOnly(final String metadataKey) {
        return readonlyMetadataSet.contains(metadataKey);
    }

    @Override
    public synchronized void setMetadata(Map<String, Metadata> map) {
        // Each entry is stored under its own Metadata key, not the map key it was passed under.
        for (Metadata metadata : map.values()) {
            setMetadata(metadata);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.service.Spooler#removeMetadata(java.lang.String)
     */
    @Override
    public synchronized void removeMetadata(final String key) {
        if (isReadOnly(key)) {
            getLog().warn("Spooler (" + getURI() + ") - metadata (" + key + ") cannot be removed.");
        } else {
            metadata.remove(key);
        }
    }

    protected Map<String, Metadata> getMetadataMap() {
        return metadata;
    }

    @Override
    public Collection<Metadata> getAllMetadata() {
        // An unmodifiable live view, so later metadata changes show through it.
        return Collections.unmodifiableCollection(metadata.values());
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.service.Spooler#livesForever()
     */
    @Override
    public boolean livesForever() {
        return ttl() == Long.MAX_VALUE;
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.service.Spooler#isHidden()
     */
    @Override
    public boolean isHidden() {
        final Metadata m = getMetadata("EF_SPOOLER_HIDDEN");
        // Missing metadata means not hidden; parseBoolean gives true only for "true" in any case,
        // so "yes" counts as false.
        if (m == null) {
            return false;
        }
        return Boolean.parseBoolean(m.getValue());
    }

    /*
     * (non-Javadoc)
     * @see com.raldanor.common.service.Spooler#isDeleted()
     */
    @Override
    public boolean isDeleted() {
        // Checks the working directory for the current side, server or agent.
        return !getWorkingDirectory().exists();
    }

    @Override
    public void forceServerLocal(boolean enable) {
        // Enabling wraps a non-local agent so it reports local, only while the latch allows it; an
        // agent already local, wrapped or not, is left alone.
        if (enable && !getAgent().isLocal() && isServerLocalEnabled()) {
            setAgent(new AgentInfoWrapper(getAgent()));
        }
        // Disabling turns the latch off for good and unwraps the agent, so later enable calls do
        // nothing.
        if (!enable) {
            setServerLocalEnabled(false);
            if ((getAgent() instanceof AgentInfoWrapper)) {
                setAgent(((AgentInfoWrapper) getAgent()).getWrappedAgentInfo());
            }
        }
    }

    protected boolean isServerLocalEnabled() {
        return serverLocalEnabled;
    }

    protected void setServerLocalEnabled(boolean serverLocalEnabled) {
        // Once false the flag stays false: passing true afterwards has no effect.
        if (this.serverLocalEnabled) {
            this.serverLocalEnabled = serverLocalEnabled;
        }
    }
}
