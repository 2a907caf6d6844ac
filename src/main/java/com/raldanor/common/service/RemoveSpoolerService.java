/*
 * Wraps the deletion of one spooler as a service that runs the ef.remove.spooler shell plugin on
 * the spooler's working directory. The constructor fixes the service identity and attributes and
 * exports the spooler's name, owner and user-readable metadata as environment variables.
 * getSpooler adds the removal-specific variables once, and only when the spooler has no agent, its
 * agent is local, or the code runs on the agent side. The inner action builds the plugin command
 * line only when the ON_AGENT_SIDE attribute is set. update then records success from the exit
 * code, and spoolerDeleted reports it.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.CentralAuthority;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This service is used to remove the spooler of a user, running the
 * ef.remove.spooler plugin on the spooler working directory.
 */
public class RemoveSpoolerService extends BaseService {
    private static final String _AGENTID = "com.raldanor.system";
    private static final String _ID = "ef.remove.spooler";
    /**
     * Combines to "//com.raldanor.system/ef.remove.spooler", which both setURI and the
     * descriptor's getURI return.
     */
    private static final String _URI = "//" + _AGENTID + "/" + _ID;

    // relative to EF_ROOT
    public static final String DEFAULT_PLUGIN_PATH = "plugins" + File.separator + "ef" + File.separator + "bin"
            + // wrapper name
            File.separator + "ef.remove.spooler";

    /**
     * This env var points to the location of the spooler to delete.
     */
    public static final String EF_RM_SPOOLER = "EF_RM_SPOOLER";

    /**
     * This env var contains the spooler URI.
     */
    public static final String EF_RM_SPOOLER_URI = "EF_RM_SPOOLER_URI";

    /**
     * This env var contains the spooler type (file, auto, user, ...)
     */
    public static final String EF_RM_SPOOLER_TYPE = "EF_RM_SPOOLER_TYPE";

    /**
     * This env var contains the spooler time-to-live
     */
    public static final String EF_RM_SPOOLER_TTL = "EF_RM_SPOOLER_TTL";

    /**
     * This env var is true if it is triggered by the reaper.
     */
    public static final String EF_RM_SPOOLER_IS_REAPER = "EF_RM_SPOOLER_IS_REAPER";

    /**
     * The spooler to delete; it is kept here because the service's own spooler is set to null in
     * the constructor.
     */
    private final Spooler spooler;
    private final boolean isReaper;
    /**
     * Stays false until update sees exit code 0, so it is false before the process has run.
     */
    private boolean deleted;
    /**
     * One-shot flag so that getSpooler calls setEnvironment only the first time the local-or-agent
     * condition holds.
     */
    private boolean setupOnAgent;

    public RemoveSpoolerService(Spooler spooler, boolean isReaper, User user) {
        // Checked first because the constructor dereferences spooler for its agent and metadata.
        if (spooler == null) {
            throw new IllegalArgumentException("Invalid null spooler of user (" + user + ")");
        }

        this.spooler = spooler;
        this.isReaper = isReaper;
        setWantsEndDelimiter(false);
        setUser(user);
        setSpooler(null);
        setURI(RemoveSpoolerService._URI);
        setAction(action());
        setAttribute(AVOID_CHMOD, Boolean.TRUE);
        setAttribute(AVOID_CHANGE_OWNERSHIP, Boolean.TRUE);
        // Passes the spooler's agent up through the attribute key that ServiceExecutor reserves
        // for agent info.
        setAttribute(ServiceExecutor.AGENT_INFO_KEY, spooler.getAgent());

        // Must run after setUser, because the metadata filter reads getUser() to decide which
        // entries the user may read.
        exportSpoolerMetadata(spooler);
    }

    /**
     * Overrides to set env vars
     */
    @Override
    public Spooler getSpooler() {
        /*
         * Delete can be executed locally, so we'll take care of the environment
         * change
         */
        if (spooler.getAgent() == null || spooler.getAgent().isLocal() || Utils.makeUtils().onAgentSide()) {
            // On the frontend side with a remote agent the condition is false, so no removal
            // variables are added there.
            if (setupOnAgent == false) {
                setupOnAgent();
                setupOnAgent = true;
            }
        }

        return super.getSpooler();
    }

    private void setupOnAgent() {
        setEnvironment(spooler);
    }

    /**
     * Exports paths and spooler data as strings: the TTL becomes its decimal text (for example
     * 3600 gives "3600") and the reaper flag becomes "true" or "false".
     */
    protected void setEnvironment(Spooler spooler) {
        setEnv("EF_ROOT", Utils.getEfRoot());
        setEnv("EF_CONF_ROOT", Utils.getEfConfRoot());
        setEnv("EF_DATA_ROOT", Utils.getEfDataRoot());
        setEnv(EF_RM_SPOOLER, spooler.getWorkingDirectory().getAbsolutePath());
        setEnv(EF_RM_SPOOLER_URI, spooler.getURI());
        setEnv(EF_RM_SPOOLER_TYPE, spooler.getType());
        setEnv(EF_RM_SPOOLER_TTL, Long.toString(spooler.ttl()));
        setEnv(EF_RM_SPOOLER_IS_REAPER, Boolean.toString(isReaper));
    }

    /**
     * export spooler metadata to a user
     */
    private void exportSpoolerMetadata(Spooler targetSpooler) {
        if (targetSpooler != null) {
            getLog().debug("exporting metadata using spooler: " + targetSpooler.getURI());

            setEnv(Service.EF_SPOOLER_NAME, targetSpooler.getName());
            setEnv(Service.EF_SPOOLER_OWNER, targetSpooler.getOwnerName());

            // Only metadata the user may read is exported; a key that fails isValidPropertyName is
            // skipped with an info log instead of being set.
            for (Spooler.Metadata metadata : AuthorizationChecks.filterReadableSpoolerMetadata(getUser(), targetSpooler,
                    getLog())) {
                String key = metadata.getKey();

                if (Utils.isValidPropertyName(key)) {
                    String value = metadata.getValue();
                    setEnv(key, value);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug("Export metadata key (" + key + "), value (" + value + ")");
                    }
                } else {
                    if (getLog().isInfoEnabled()) {
                        getLog().info("Metadata key (" + key + ") not exported because it has an invalid name");
                    }
                }
            }
        }
    }

    @Override
    protected ActionInfo createAction() {
        return new RemoveSpoolerAction();
    }

    /**
     * Overrides to check the exit code and know if the spooler was deleted or
     * not
     */
    @Override
    public void update(Process process) {
        super.update(process);

        // Read after super.update(process); exit code 0 marks the spooler deleted, and any other
        // code leaves it reported as not deleted.
        deleted = (exitCode() == 0);
        if (!deleted && getLog().isDebugEnabled()) {
            getLog().debug("Spooler (" + spooler + ") was not deleted. Process exit code (" + exitCode() + ")");
        }
    }

    /**
     * Answer true if the spooler of the user was deleted
     * 
     * @return true if spooler was deleted
     */
    public boolean spoolerDeleted() {
        return deleted;
    }

    /**
     * This action executes the ef.remove.spooler plugin.
     * 
     */
    private class RemoveSpoolerAction extends BaseActionInfo {
        /**
         * Cached command line, built at most once when a non-empty value is present.
         */
        private String command;

        RemoveSpoolerAction() {
            super("submit", "os", null, "sh", null);
            setOutputType("text/xml");
        }

        @Override
        public String command() {
            // Before the ON_AGENT_SIDE attribute exists this returns the unbuilt value, so the
            // command is only assembled on the agent side.
            if ((RemoveSpoolerService.this.getAttribute(Service.ON_AGENT_SIDE) != null) && (Utils.isVoid(command))) {
                command = createCommand();
            }

            return command;
        }

        private String createCommand() {
            final File dir = RemoveSpoolerService.this.spooler.getWorkingDirectory();

            String path = dir.getAbsolutePath();
            // Forward slashes are used in the path, so "C:\ef\spool\a" becomes "C:/ef/spool/a"
            // before it is put in double quotes as a single argument.
            path = path.replace('\\', '/');

            if (RemoveSpoolerService.this.getLog().isDebugEnabled()) {
                RemoveSpoolerService.this.getLog().debug("Remove spooler dir (" + path + ")");
            }

            /*
             * The spooler directory is passed to the plugin as a command-line
             * argument
             */
            return getRemoveSpoolerBin() + " \"" + path + "\"";
        }

        private String getRemoveSpoolerBin() {
            // With an EF root of "/opt/ef" on Unix this gives
            // "/opt/ef/plugins/ef/bin/ef.remove.spooler".
            return Utils.getEfRoot() + File.separator + RemoveSpoolerService.DEFAULT_PLUGIN_PATH;
        }
    }

    /**
     * Answers a fixed descriptor with no ACLs, options or metadata; its add and setSpooler methods
     * do nothing, and canLive is false with a TTL of 0.
     */
    public ServiceInfo getServiceInfo() {
        return new ServiceInfo() {

            @Override
            public ApplyACLInfo[] applyACLInfo() {
                return new ApplyACLInfo[] {};
            }

            @Override
            public void setSpooler(SpoolerInfo spooler) {
            }

            @Override
            public Iterator<OptionInfo> options() {
                return new ArrayList<OptionInfo>().iterator();
            }

            @Override
            public OptionInfo getOption(String id) {
                return null;
            }

            @Override
            public Iterator<MetadataInfo> metadata() {
                return new ArrayList<MetadataInfo>().iterator();
            }

            @Override
            public String getURI() {
                return RemoveSpoolerService._URI;
            }

            @Override
            public SpoolerInfo getSpooler() {
                return null;
            }

            @Override
            public String getServiceId() {
                return RemoveSpoolerService._ID;
            }

            @Override
            public String getName() {
                return "Remove Spooler Service";
            }

            @Override
            public MetadataInfo getMetadata(String name) {
                return null;
            }

            @Override
            public String getFile() {
                // Ties the descriptor to the system SDF rather than to a file that was parsed.
                return CentralAuthority.SYSTEM_SDF;
            }

            @Override
            public String getAuthority() {
                return null;
            }

            @Override
            public String getAgentId() {
                return RemoveSpoolerService._AGENTID;
            }

            @Override
            public int getActionsSize() {
                return 0;
            }

            @Override
            public ActionInfo getAction(String name) {
                // Ignores the name and returns a new RemoveSpoolerAction every time, although
                // getActionsSize reports 0 and actions() returns null.
                return new RemoveSpoolerAction();
            }

            @Override
            public boolean canLive() {
                return false;
            }

            @Override
            public void add(MetadataInfo metadata) {
            }

            @Override
            public void add(OptionInfo option) {
            }

            @Override
            public void add(ActionInfo action) {
            }

            @Override
            public Iterator<ActionInfo> actions() {
                return null;
            }

            @Override
            public long TTL() {
                return 0;
            }

        };
    }
}
