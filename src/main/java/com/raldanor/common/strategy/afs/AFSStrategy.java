package com.raldanor.common.strategy.afs;

import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.os.Script;
import com.raldanor.common.strategy.os.UnixStrategy;
import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * RaldaNor AFS strategy. The strategy converts a service in an "AFS
 * ready" shell script and execute it on the OS using AFS.
 */
public class AFSStrategy extends UnixStrategy {

	private static final String HEADER = "ef.afs.header";
	
	private static final String DEFAULT_HEADER = "#!/usr/afsws/bin/pagsh";
	
	private static final String EXEC_KEY = "ef.afs.exec";
	
	private static final String GET_TOKEN = "${EF_ROOT}/plugins/afs/bin/SetToken";
	
	private static final String OPEN_IF = "if [ -n \"${_ef_afs_token_file_}\" ] ; then";
	
	private static final String CLOSE_IF = "fi";
	
	private String afsHeader;
	
	private String afsExecutable;
	
	/**
	 * Builds a new AFS strategy.
	 * 
	 * @param context A context
	 */
	public AFSStrategy(String context) {
		super(context);
		// The AFS context refuses to start unless getSuperUser() matches JVM_OWNER, and the Error
		// is not caught here.
		if (!getSuperUser().equals(JVM_OWNER)) {
			throw new Error("The AFS context can only be used as (" + getSuperUser() + ")" );
		}
		afsExecutable = Utils.getProperty(EXEC_KEY);
		if (Utils.isVoid(afsExecutable)) {
			afsExecutable = GET_TOKEN;
		}
		// The token file variable is always appended, even to a configured executable. With the
		// default this gives "${EF_ROOT}/plugins/afs/bin/SetToken $_ef_afs_token_file_".
		afsExecutable = afsExecutable + " $_ef_afs_token_file_";
		afsHeader = Utils.getProperty(HEADER);
		if (Utils.isVoid(afsHeader)) {
			afsHeader = DEFAULT_HEADER;
		}
	}
	
	/**
	 * overridden.
	 */
	public String toString() {
		return "AFSStrategy";
	}
	
	/**
	 * overridden.
	 */
	protected Script create(Service service) throws IOException {
		return new PagScript(service);
	}
	
	/**
	 * AFS specialized script.
	 */
	protected class PagScript extends RootBashScript {
		
		/**
		 * Builds a new <code>PagScript</code> instance.
		 * 
		 * @param service A <code>Service</code> instance
		 * @throws IOException if anything goes wrong
		 * @see #getContents
		 */
		protected PagScript(Service service) throws IOException {
			super(service);
		}

		/**
		 * overridden. Writes the configured AFS header (pagsh by default)
		 * instead of the canonical shell header.
		 */
		protected void writeHeader(Service service, PrintWriter printWriter) {
			// This line replaces the shell header entirely, so a configured value must be a
			// complete interpreter line.
			printWriter.println(afsHeader);
		}
		
		/**
		 * overridden. Writes the <code>SetToken</code> command before anything
		 * else.
		 */
		protected void writePreCommands(PrintWriter writer) {
			// The token command runs only when _ef_afs_token_file_ is non-empty in the script. It
			// is written after the start delimiter.
			writer.println(OPEN_IF);
			writer.println(afsExecutable);
			writer.println(CLOSE_IF);
		}
		
	}
	
}
