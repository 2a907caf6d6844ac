package com.raldanor.common.strategy.os;

import com.raldanor.common.service.Service;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * It provides all what needed by the Unix OS. It has different behavior based
 * on the following conditions
 * <ul>
 * <li>it's running as super-user: in this case it switch over the user
 * running the application
 * <li>it's running as ordinary user: in this case it can only be run the same
 * agent process, no run-as-user is supported.
 * </ul>
 * <p>
 * Both sh and csh scripts are managed.
 * 
 * @see com.raldanor.common.strategy.os.UnixStrategy.CshScript
 * 
 * <p>
 * The su command can optionally run a command as another user without
 * sourcing the user profile of the new user. This feature can be activated
 * via EF configuration.
 */
public class UnixStrategy extends OperatingSystemStrategy {

    /** the property to indicate if the su command must localize the profile of the new user */
    private static final String EF_SOURCE_USER_PROFILE = "ef.source.user.profile";
    /** the default value of the property for the localization of the 
     * profile of the new user in EF_SOURCE_USER_PROFILE
     */ 
    private static final String DEFAULT_EF_SOURCE_USER_PROFILE = "true";
    /** the property lists the parameters */
    private static final String EF_SWITCH_USER_PARAMS = "ef.switch.user.params";
    /** the default parameter list */
    static final String DEFAULT_EF_SWITCH_USER_PARAMS = "-";
    /** the path of the su command */
    private static final String EF_SU_COMMAND = "/bin/su";

    /** the key for a property that defines the profile to be loaded */
    public static final String SU_PROFILE_FLAG = "SU_PROFILE";

    protected static final String CSH = "csh";
    protected static final String SH = "sh";
    protected static final String DEFAULT_SCRIPT = SH;

    private static final String ROOT = "root";

    private static final String USR_BIN_ID = "/usr/bin/id";
    private static final String BIN_ID = "/bin/id";

    @Override
    public String toString() {
	return UnixStrategy.class.getSimpleName();
    }

    /**
     * Creates a new <code>ServiceStrategy</code> instance.
     */
    public UnixStrategy(String context) {
	super(context);

	Process process = null;
	try {
	    // /usr/bin/id, /bin/id
	    final File idProgramFile = new File(USR_BIN_ID);
	    String idProgram = null;
	    // The lookup order is /usr/bin/id, then /bin/id, then a bare "id" resolved through the
	    // PATH.
	    if (idProgramFile.exists()) {
		idProgram = idProgramFile.getAbsolutePath();
	    } else {
		final File binId = new File(BIN_ID);
		if (binId.exists()) {
		    idProgram = binId.getAbsolutePath();
		} else {
		    idProgram = "id";
		}
	    }

	    // id exits with 0 only when the JVM owner is a known user, and that status sets
	    // JVMusernameIsValid.
	    process = Runtime.getRuntime().exec(idProgram + " " + AbstractServiceStrategy.JVM_OWNER);
	    // id gets no input, so its stdin pipe is closed at once. The process is destroyed in
	    // finally whether or not it ran.
	    closeSTDIN(process);
	    handleStatus(process.waitFor());
	} catch (Exception e) {
	    e.printStackTrace();
	    // Any failure to run or wait for id, including interruption, marks the user as invalid.
	    JVMusernameIsValid = false;
	} finally {
	    if (process != null) {
		process.destroy();
	    }
	}
    }

    private void handleStatus(int status) {
	JVMusernameIsValid = (status == 0);
    }

    /**
     * This method close the StandardInput Stream associated with the
     * <code>Process</code>
     * 
     * @param process
     *            the running <code>Process</code>
     */
    private static void closeSTDIN(Process process) {
	if (process.getOutputStream() != null) {
	    try {
		process.getOutputStream().close();
	    } catch (IOException ioe) {
	    }
	}
    }

    @Override
    protected String getSuperUser() {
	return ROOT;
    }

    @Override
    protected Script create(Service service) throws IOException {

	final String type = service.getProperty("COMMAND_TYPE");
	// An empty COMMAND_TYPE means sh. Any type other than sh or csh also falls back to the bash
	// scripts.
	String script = Utils.isVoid(type) ? DEFAULT_SCRIPT : type;
	if (getLog().isDebugEnabled()) {
	    getLog().debug("type of script: " + script);
	}
	if (script.equals(SH)) {
	    // When the JVM runs as super-user, the root variants switch to the service user through
	    // su.
	    if (isSuperUserRunningJVM()) {
		return new RootBashScript(service);
	    } else {
		return new BashScript(service);
	    }
	} else if (script.equals(CSH)) {
	    if (isSuperUserRunningJVM()) {
		return new RootCshScript(service);
	    } else {
		return new CshScript(service);
	    }
	} else {
	    if (isSuperUserRunningJVM()) {
		return new RootBashScript(service);
	    } else {
		return new BashScript(service);
	    }
	}
    }

    /**
     * Returns a command array representing a command to be sudoed as another
     * user so as to get the new user profile 
     * @param user the new user that will execute a command
     * @param command the command to be executed as the new user
     * @return the command array
     * @see #suCommand(String[], String, String)
     */
    String[] suCommand(String user, String command) {
	// The configured parameter string is split into tokens, one per array entry.
	return suCommand(Utils.tokens(switchUserParams()), user, command);
    }

    /**
     * Returns a command array representing a command to be sudoed as another
     * user so as to get the new user profile 
     * @param suParams the parameters of the su command
     * @param user the new user that will execute a command
     * @param command the command to be executed as the new user
     * @return the command array
     */
    String[] suCommand(String[] suParams, String user, String command) {
        int nSuParams = 0;
        if(suParams!=null) {
            nSuParams = suParams.length;
        }
        // A void user or command yields an empty array rather than a partial su invocation.
        if (Utils.isVoid(user) || Utils.isVoid(command)) {
            return new String[0];
        }
        // The array is laid out as /bin/su, then each su parameter, then user, "-c", command. For
        // example, with the default parameter "-" it becomes five entries: /bin/su, -, user, -c,
        // command.
        final String suCommand[] = new String[1 + nSuParams + 3];
        suCommand[0] = EF_SU_COMMAND;
        for (int i = 0; i < nSuParams; i++) {
            suCommand[1 + i] = suParams[i];
        }
        suCommand[suCommand.length - 3] = user;
        suCommand[suCommand.length - 2] = "-c";
        suCommand[suCommand.length - 1] = command;
        if (getLog().isDebugEnabled()) {
	    getLog().debug("running command: " + StringUtils.join(suCommand, " "));
        }
        return suCommand;
    }
    
    /**
     * @return <code>true</code> or <code>false</false> if the su commans has
     * to localize the profile of the new user
     */
    boolean sourceUserProfile() {
        // The profile is sourced unless ef.source.user.profile is set to a false value.
        return Utils.isTrue(Utils.getProperty(EF_SOURCE_USER_PROFILE, DEFAULT_EF_SOURCE_USER_PROFILE));
    }
    
    /**
     * @return the list of parameters of the su command
     */
    String switchUserParams() {
        // The value is trimmed so that " - " still equals the default "-" in the comparisons in
        // getCommand.
        return StringUtils.trim(Utils.getProperty(EF_SWITCH_USER_PARAMS, DEFAULT_EF_SWITCH_USER_PARAMS));
    }

    protected class BashScript extends Script {

	protected static final String EXPORT = "export ";

	// i need to set execution permissions so the owner has read/exec
	// only access to the script to be executed
	protected static final String READ_EXEC = "500";

	private static final String HEADER = "#!/bin/bash";

	private static final String UNSAFE_CHARACTERS = "`\"\\$";

	protected BashScript(Service service) throws IOException {
	    super(service);
	}

	@Override
	protected String getSuffix() {
	    return ".sh";
	}

	@Override
	protected void writeHeader(Service service, PrintWriter out) {
	    out.println(HEADER);
	}

	protected void chmod(String file, String perm) throws IOException {
	    final String chmod = getChmod(perm, file);
	    getLog().debug(chmod);

	    // alter the permissions of the file to be executed
	    final Process p = Runtime.getRuntime().exec(chmod);
	    try {
		// chmod's exit status is not checked, and an interruption only ends the wait.
		p.waitFor();
	    } catch (InterruptedException e) {
	    } finally {
		p.destroy();
	    }
	}

	String getChmod(String flag, String file) {
	    return "chmod " + flag + " " + file;
	}

	protected boolean chown(String file, String owner) throws IOException {

	    boolean result = false;
	    if (isSuperUserRunningJVM()) {
		final String chown = getChown(owner, file);

		final Process process = Runtime.getRuntime().exec(chown);
		// -1 stays if the wait is interrupted, so an interruption counts as a failed chown.
		int exitCode = -1;
		try {
		    exitCode = process.waitFor();
		} catch (InterruptedException e) {
		    getLog().error(
			    "Request thread waiting for command (" + chown
				    + ") has been interrupted.");
		} finally {
		    process.destroy();
		}
		result = (exitCode == 0);
		if (!result) {
		    getLog().error(
			    "Command (" + chown + ") failed, exit code (" + exitCode + ")");

		}
	    } else {
		// A non-root JVM cannot change owners, so the call returns false without running chown.
		getLog().warn("called chown while I'm not super-user");
	    }
	    return result;
	}

	String getChown(String owner, String file) {
	    // -R applies the owner to the whole tree, and -h changes symbolic links themselves rather
	    // than their targets.
	    return "chown -h -R " + owner + " " + file;
	}

	@Override
	public String toString() {
	    return "BashScript";
	}

	@Override
	protected boolean needsEscaping(char c) {
	    return (unsafeCharacters().indexOf(c) >= 0);
	}

	protected String unsafeCharacters() {
	    return UNSAFE_CHARACTERS;
	}

	@Override
	protected char escapeChar() {
	    return '\\';
	}

	@Override
	protected void writeEnv(String[] env, PrintWriter out) {
	    for (String element : env) {
		// charAt(0) requires a non-empty variable name. Names starting with a digit are not valid
		// shell identifiers, so they are skipped.
		final char c = getEnvVar(element).charAt(0);
		if (Character.isDigit(c)) {
		    getLog().warn(
			    "The variable (" + getEnvVar(element)
				    + ") was skipped since it starts with a number");
		} else {
		    // The value sits inside double quotes, so the escaped characters are the ones that
		    // stay special there: backtick, double quote, backslash and dollar.
		    out.println(getEnvVar(element) + "=" + "\"" + getEnvValue(element) + "\"");
		    out.println(EXPORT + getEnvVar(element));
		}
	    }
	}

	@Override
	protected String getUniqueID() {
	    // The inner script delegates to the enclosing strategy's getUniqueID.
	    return UnixStrategy.this.getUniqueID();
	}

	@Override
	protected Process createProcess(String[] cmd, String[] env, File dir) throws IOException {
	    if (!streamScripts()) {
		// A streamed script has no file on disk, so only a written script gets the owner read/exec
		// permission.
		chmod(getContents(), READ_EXEC);
	    }
	    if (areSameDirectories(service().getSpooler(), dir)) {
		if (service().getAttribute("AVOID_CHMOD") == null) {
		    // i need to chmod the directory otherwise the running
		    // service cannot access to it
		    chmod(dir.getAbsolutePath(), "750");
		}
	    }
	    return super.createProcess(cmd, env, dir);
	}

	boolean areSameDirectories(Spooler spooler, File dir) {
	    // A null spooler never matches. dir must not be null.
	    return (spooler != null) && dir.equals(spooler.getWorkingDirectory());
	}

	@Override
	protected String[] getCommand(Service service) {

	    if (streamScripts()) {
		// In streaming mode bash reads the script from stdin, so no file argument is passed.
		return new String[] { "/bin/bash" };
	    } else {
		
		return new String[] { "/bin/bash", "-c", getContents() };
	    }
	}

	@Override
	protected String redirectError(String msg) {
	    return "1>&2 echo " + msg;
	}
	
	@Override
	boolean supportsRunOsActionAsUser() {
	    return false;
	}
    }

    protected class RootBashScript extends BashScript {

	protected RootBashScript(Service service) throws IOException {
	    super(service);
	}

	@Override
	public String toString() {
	    return super.toString() + "(root)";
	}

	@Override
	public Process execute() throws IOException {
	    // Services with no user, or whose user is the super-user, are not run. An agent process
	    // carrying the reason is returned instead.
	    if (Utils.isVoid(getUser())) {
		return createAgentProcess(service(), "No user defined, cannot execute service");
	    }
	    if (getUser().equals(getSuperUser())) {
		return createAgentProcess(service(), "Super-user cannot execute services");
	    }
	    return super.execute();
	}

	@Override
	protected String[] getCommand(Service service) {
            boolean suProfile = sourceUserProfile();
            // A per-service SU_PROFILE attribute overrides the global ef.source.user.profile
            // setting in either direction.
            if(service.hasAttribute(SU_PROFILE_FLAG)) {
                suProfile = Utils.isTrue((String)service.getAttribute(SU_PROFILE_FLAG));
            }
	    getLog().debug("Source user profile: " + suProfile);

	    if (streamScripts()) {
	        // A null parameter list drops the default "-" (the su login option) only when the
	        // profile is not to be sourced. Custom parameters are always kept, even with the
	        // profile off.
	        if(!suProfile && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
	            return suCommand(null, getUser(), "/bin/bash");
	        } else {
	            return suCommand(getUser(), "/bin/bash");
	        }
	    } else {
                // The same rule as the streamed case, but su runs the script file path instead of
                // a shell reading stdin.
                if(!suProfile && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    return suCommand(null, getUser(), getContents());
                } else {
                    return suCommand(getUser(), getContents());
                }
	    }
	}

	@Override
	protected Process createProcess(String[] cmd, String[] env, File dir) throws IOException {
	    if (getLog().isDebugEnabled()) {
		getLog().debug("running Script service as user: " + getUser());
	    }

	    // Only the spooler's working directory is given to the service user, unless
	    // AVOID_CHANGE_OWNERSHIP is set. OWNERSHIP_CHANGED is recorded only when chown succeeds.
	    if ( //
		    areSameDirectories(service().getSpooler(), dir) //
			    // just change the owner if the caller does not prevent it
			    && (service().getAttribute("AVOID_CHANGE_OWNERSHIP") == null)

	    ) {

		// chowns the working directory that will be used by the
		// process
		// related to this service
		if (chown(dir.getAbsolutePath(), getUser())) {

		    service().setAttribute("OWNERSHIP_CHANGED", "true");
		    
		    getLog().debug("Ownership of dir (" + dir.getAbsolutePath() + ") changed to user (" + getUser() + ")");
		} else {
		    getLog().error(
			    "Ownership of dir (" + dir.getAbsolutePath() + ") has not been changed to user (" + getUser() + ")." +
			    " Dir exists? (" + new File(dir.getAbsolutePath()).exists() + ")");
		}
	    }

	    if (!streamScripts()) {
		// The script file must belong to the service user. The result of this chown is not
		// checked.
		chown(getContents(), getUser());
	    }

	    // Ownership is changed before the parent creates the process, so the su'd user can reach
	    // the directory and script at start.
	    return super.createProcess(cmd, env, dir);
	}

	@Override
	protected boolean useEnvDuringExec() {
	    return true;
	}
		
	@Override
	boolean supportsRunOsActionAsUser() {
	    return true;
	}
    }

    protected class CshScript extends BashScript {

	protected static final String SETENV = "setenv ";

	private static final String HEADER = "#!/bin/csh";

	/**
	 * The value 10 is the line-feed character.
	 */
	private static final char NEWLINE = 10; // '\n'

	protected CshScript(Service service) throws IOException {
	    super(service);
	}

	@Override
	public String toString() {
	    return CshScript.class.getSimpleName();
	}

	@Override
	protected String getSuffix() {
	    return ".csh";
	}

	@Override
	protected boolean needsEscaping(char c) {
	    boolean needsEncoding = super.needsEscaping(c);
	    if (!needsEncoding) {
		// Besides the bash set, a newline is escaped too, since csh does not accept a bare newline
		// inside a quoted string.
		needsEncoding = (c == NEWLINE);
	    }
	    return needsEncoding;
	}

	@Override
	protected void writeHeader(Service service, PrintWriter out) {
	    out.println(HEADER);
	}

	@Override
	protected void writeEnv(String[] env, PrintWriter out) {
	    for (String element : env) {
		// Unlike the bash variant, names starting with a digit are not skipped here.
		out.println(SETENV + getEnvVar(element) + " \"" + getEnvValue(element) + "\"");
	    }
	}

	@Override
	protected String[] getCommand(Service service) {
	    if (streamScripts()) {
		return new String[] { "/bin/csh" };
	    } else {
		return new String[] { "/bin/csh", "-c", getContents() };
	    }
	}

	@Override
	protected String redirectError(String msg) {
	    // csh has no 1>&2 form, so a bash subshell writes the message to stderr.
	    return "( /bin/bash -c \"" + "1>&2 echo " + msg + "\" )";
	}
    }

    protected class RootCshScript extends CshScript {

	protected RootCshScript(Service service) throws IOException {
	    super(service);
	}

	@Override
	public String toString() {
	    return super.toString() + "[root]";
	}

	@Override
	public Process execute() throws IOException {
	    if (Utils.isVoid(getUser())) {
		return createAgentProcess(service(), "No user defined, cannot execute service");
	    }
	    if (getUser().equals(getSuperUser())) {
		return createAgentProcess(service(), "Super-user cannot execute services");
	    }
	    return super.execute();
	}

	@Override
	protected String[] getCommand(Service service) {
            boolean suProfile = sourceUserProfile();
            if(service.hasAttribute(SU_PROFILE_FLAG)) {
                suProfile = Utils.isTrue((String)service.getAttribute(SU_PROFILE_FLAG));
            }
	    getLog().debug("Source user profile: " + suProfile);

            if (streamScripts()) {
	        // The csh counterpart of the bash rule: the default "-" is dropped only when the
	        // profile is not sourced.
	        if(!suProfile && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
	            return suCommand(null, getUser(), "/bin/csh");
	        } else {
	            return suCommand(getUser(), "/bin/csh");
	        }
	    } else {
                if(!suProfile && DEFAULT_EF_SWITCH_USER_PARAMS.equals(switchUserParams())) {
                    return suCommand(null, getUser(), getContents());
                } else {
                    return suCommand(getUser(), getContents());
                }
	    }
	}

	@Override
	protected Process createProcess(String[] cmd, String[] env, File dir) throws IOException {
	    if (getLog().isDebugEnabled()) {
		getLog().debug("running Script service as user (" + getUser() + ")");
	    }

	    if ( //
		    areSameDirectories(service().getSpooler(), dir) //
			    // just change the owner if the caller does not prevent it
			    && (service().getAttribute("AVOID_CHANGE_OWNERSHIP") == null)

	    ) {

		// chowns the working directory that will be used by the
		// process
		// related to this service
		if (chown(dir.getAbsolutePath(), getUser())) {

		    service().setAttribute("OWNERSHIP_CHANGED", "true");
		    
		    getLog().debug("Ownership of dir (" + dir.getAbsolutePath() + ") changed to user (" + getUser() + ")");
		} else {
		    getLog().error(
			    "Ownership of dir (" + dir.getAbsolutePath() + ") has not been changed to user (" + getUser() + ")." +
			    " Dir exists? (" + new File(dir.getAbsolutePath()).exists() + ")");
		}
	    }

	    if (!streamScripts()) {
		chown(getContents(), getUser());
	    }

	    return super.createProcess(cmd, env, dir);
	}

	@Override
	protected boolean useEnvDuringExec() {
	    return true;
	}
    }
}
