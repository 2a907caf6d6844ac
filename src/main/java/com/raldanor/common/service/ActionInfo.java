package com.raldanor.common.service;

import com.raldanor.acl.ACLable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public interface ActionInfo extends Serializable, ACLable {

	/**
	 * Constant names are the literal values accepted for the content-mode attribute, matched
	 * case-sensitively by valueOf, so renaming one changes the accepted XML.
	 */
	enum ContentMode {
		inline,

		attachment
	}

	// --------------------------------------------------------------- //
	// OUTPUT MODE VALUE
	// --------------------------------------------------------------- //

	enum OutputMode {

		NORMAL("normal"),

		REST("rest");

		/**
		 * Keyed by the external string value, not the constant name, so "rest" maps to REST and
		 * "REST" matches nothing.
		 */
		private static final Map<String, OutputMode> OUTPUT_MODES = new HashMap<String, OutputMode>();

		static {
			for (final OutputMode m : OutputMode.values()) {
				OUTPUT_MODES.put(m.value(), m);
			}
		}

		/**
		 * Case-sensitive; null or unknown strings give false.
		 */
		public static boolean isValid(final String outputMode) {
			return OUTPUT_MODES.containsKey(outputMode);
		}

		/**
		 * Returns null for unknown strings; callers check isValid first.
		 */
		public static OutputMode mode(final String mode) {
			return OUTPUT_MODES.get(mode);
		}

		private final String mode;

		OutputMode(final String mode) {
			this.mode = mode;
		}

		public String value() {
			return this.mode;
		}
	}

	// =============================================================== //
	// CONSTANTS
	// =============================================================== //

	OutputMode DEFAULT_OUTPUT_MODE = OutputMode.NORMAL;

	/**
	 * Used as the action name when none is given, so equality and hashing fall back to this value.
	 */
	String DEFAULT_ID = "submit";

	String DEFAULT_COMMAND = "command";

	String DEFAULT_CONTEXT = "os";

	String DEFAULT_OUTPUT_TYPE = "text/html";

	String TYPE_SH = "sh";

	String TYPE_CSH = "csh";

	String TYPE_BATCH = "batch";

	// =============================================================== //
	// PROPERTIES
	// =============================================================== //

	String name();

	/**
	 * The command template to be executed: that is the outer body
	 */
	String command();

	/**
	 * The command template type to be executed, e.g. sh, csh, batch
	 */
	String commandType();

	/**
	 * @return The context in which the shell must be executed
	 */
	String context();

	void setOutputType(String outputType);

	String outputType();

	/**
	 * Defines whether the content of result is handled as inline data or as an attachment (and in such case its name)
	 */
	ContentMode contentMode();

	/**
	 * Name of the content returned as a result, if any
	 */
	String contentName();

	void setEncoding(String encoding);

	/**
	 * Encoding of this service response, if any, or <b>null</b> if it has not been declared
	 * 
	 * @return The declared encoding of this service response
	 */
	String encoding();

	/**
	 * Defines the source (ie file) from which the Action was created
	 */
	String src();

	// =============================================================== //
	// PROPERTIES: RAW
	// =============================================================== //

	OutputMode getPrimaryOutputMode();

	/**
	 * The primary mode is also in this set, since it is the first element of the same list.
	 */
	boolean providesOutputMode(OutputMode outputMode);

	/**
	 * Defines if the service defined by this Action should load the underlying config files before invoking the script.
	 */
	String loadConf();

}
