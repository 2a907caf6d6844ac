/*
 * Describes one action and fills in defaults for whatever is missing: name falls back to "submit",
 * command to "command", context to the "ef.default.context" property and then "os", and output
 * type to "text/html". Each other constructor delegates to the private constructor, either from
 * plain strings or from the attributes and text of an XML element. The element form then sets
 * output type and encoding, using the first ef:result descendant when the element's own attribute
 * is empty. The comma-separated output-mode string becomes an ordered list whose first entry is
 * the primary mode, and equality and hash code depend only on the name.
 */
package com.raldanor.common.service;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BaseActionInfo implements ActionInfo {

	// =======================================================================
	// CONSTANTS
	// =======================================================================

	private static final String CONTENT_MODE_ATTRIBUTE = "content-mode";

	// =======================================================================
	// DATA
	// =======================================================================

	private String itsName = DEFAULT_ID;

	private final String itsContext;

	private String itsCommand = DEFAULT_COMMAND;

	private final String itsCommandType;

	private final String itsSource;

	private String itsEncoding;

	// where the parsed content of the action is stored, if any
	private final String itsContentName;

	// defines how the parsed content of the action is represented (inlined, as
	// an attachment)
	private final ContentMode itsContentMode;

	// Object for Load conf attribute in service
	private final String itsLoadConf;

	private String itsOutputType = DEFAULT_OUTPUT_TYPE;

	private ApplyACLInfo[] itsApplyACLInfo;

	// The list of output modes available
	private final List<OutputMode> itsOutputModeList;

	protected BaseActionInfo(final String name, final String context,
			final String command, final String commandType,
			final String outputMode, final String source) {
		// The output-mode string is parsed before delegating; content mode, content name and
		// load-conf stay null on this path.
		this(name, context, command, commandType, source, BaseActionInfo
				.parseOutputMode(outputMode), null, null, null);
	}

	protected BaseActionInfo(final String name, final String context,
			final String command, final String commandType, final String source) {
		// Parsing an empty string yields a list holding only NORMAL.
		this(name, context, command, commandType, source, BaseActionInfo
				.parseOutputMode(""), null, null, null);
	}

	private BaseActionInfo(final String name, final String context,
			final String command, final String commandType,
			final String source, final List<OutputMode> modes,
			final ContentMode contentMode, final String contentName,
			String loadConf) {
		super();

		// When Utils.isVoid reports the name void, the field keeps its initial DEFAULT_ID value.
		if (!Utils.isVoid(name)) {
			this.itsName = name;
		}

		this.itsContext = this.findContext(context);

		if (!Utils.isVoid(command)) {
			this.itsCommand = command;
		}
		// Unlike name and command, commandType is stored as given with no default.
		this.itsCommandType = commandType;

		this.itsSource = source;
		this.itsContentMode = contentMode;
		this.itsContentName = contentName;

		this.itsLoadConf = loadConf;

		// parseOutputMode never returns an empty list, which getPrimaryOutputMode relies on when
		// it reads index 0.
		this.itsOutputModeList = modes;
	}

	/**
	 * Example: "rest, foo" splits into "rest" and " foo", which trim to "rest" and "foo"; REST is
	 * added and "foo" only logs a warning, giving [REST]. "normal,rest" gives [NORMAL, REST], and
	 * duplicates are kept, so "rest,rest" gives [REST, REST].
	 */
	private static List<OutputMode> parseOutputMode(final String outputMode) {
		final List<OutputMode> outmodeList = new ArrayList<OutputMode>();

		if (!Utils.isVoid(outputMode)) {
			final StringTokenizer st = new StringTokenizer(outputMode, ",");
			while (st.hasMoreTokens()) {
				final String outmode = st.nextToken().trim();
				if (OutputMode.isValid(outmode)) {
					outmodeList.add(OutputMode.mode(outmode));
				} else {
					getLog().warn("Unsupported output-mode.");
				}
			}
		}

		// With no valid token, including a void input, the list falls back to NORMAL alone.
		if (outmodeList.isEmpty()) {
			outmodeList.add(DEFAULT_OUTPUT_MODE);
		}

		return outmodeList;
	}

	private String findContext(final String context) {
		if (!Utils.isVoid(context)) {
			return context;
		}

		// The system-wide property is consulted only when the caller supplied no context.
		String ret = Utils.getProperty("ef.default.context");
		if (Utils.isVoid(ret)) {
			ret = DEFAULT_CONTEXT;
		}

		return ret;
	}

	/**
	 * Constructs an ActionInfo from a (possibly-parsed) xml element
	 * 
	 * @param element
	 */
	protected BaseActionInfo(final Element element) {
		// delegate to the private constructor
		this(element.getAttribute("id"), element.getAttribute("context"),
				element.getTextContent(), element.getAttribute("type"),
				element.getAttribute("src"), BaseActionInfo
						.parseOutputMode(element.getAttribute("output-mode")),
				BaseActionInfo.extractContentMode(element), element
						.getAttribute("content-name"), element
						.getAttribute("load-conf"));
		// Runs after delegation so it can replace the field's default. Example: with no "result"
		// attribute but an ef:result child with type "application/json", the output type becomes
		// "application/json"; with neither, setOutputType restores "text/html".
		this.setOutputType(BaseActionInfo.getAttributeValue(element, "result",
				"type"));
		// Uses the same attribute name, "encoding", on the element and on its ef:result fallback.
		this.setEncoding(BaseActionInfo.getAttributeValue(element, "encoding"));
	}

	// returns the contentMode attribute of an Action element
	private static ContentMode extractContentMode(final Element element) {
		// A missing attribute gives null rather than a default content mode.
		if (!element.hasAttribute(BaseActionInfo.CONTENT_MODE_ATTRIBUTE)) {
			return null;
		}

		final String contentMode = element
				.getAttribute(BaseActionInfo.CONTENT_MODE_ATTRIBUTE);
		try {
			// valueOf matches the constant names exactly, so only "inline" or "attachment"
			// succeed; a value such as "Inline" throws, is logged and gives null.
			return ContentMode.valueOf(contentMode);
		} catch (final Exception e) {
			getLog().warn(
					"Attribute "	+ BaseActionInfo.CONTENT_MODE_ATTRIBUTE 
							+ " (" + contentMode + ") not recognized.");
			return null;
		}
	}

	/**
	 * returns the value of the given attribute. If the given element defines an empty or missing attribute, the method looks for an element child named ef:result: if present, it returns its attribute 'backupAttribute'.
	 * 
	 * @param element
	 * @param attribute
	 * @param backupAttribute
	 */
	private static String getAttributeValue(final Element element,
			final String attribute, final String backupAttribute) {
		String value = element.getAttribute(attribute);
		if (Utils.isVoid(value)) {
			// getElementsByTagName searches all descendants by the qualified name "ef:result", and
			// only the first match is read.
			final NodeList list = element.getElementsByTagName("ef:result");
			if ((list != null) && (list.getLength() > 0)) {
				final Element result = (Element) list.item(0);
				value = result.getAttribute(backupAttribute);
			}
		}
		return value;
	}

	private static String getAttributeValue(final Element element,
			final String attribute) {
		return BaseActionInfo.getAttributeValue(element, attribute, attribute);
	}

	@Override
	public String name() {
		return this.itsName;
	}

	@Override
	public String context() {
		return this.itsContext;
	}

	@Override
	public String command() {
		return this.itsCommand;
	}

	@Override
	public String commandType() {
		return this.itsCommandType;
	}

	@Override
	public String src() {
		return this.itsSource;
	}

	@Override
	public void setEncoding(final String encoding) {
		// A void encoding is ignored, so the previous value is kept and encoding() stays null
		// until a non-void one is set.
		if (!Utils.isVoid(encoding)) {
			this.itsEncoding = encoding;
		}
	}

	@Override
	public String encoding() {
		return this.itsEncoding;
	}

	@Override
	public void setOutputType(final String outputType) {
		// Unlike setEncoding, a void value here resets the output type to the default instead of
		// keeping the old one.
		if (Utils.isVoid(outputType)) {
			this.itsOutputType = BaseActionInfo.DEFAULT_OUTPUT_TYPE;
		} else {
			this.itsOutputType = outputType;
		}
	}

	@Override
	public String outputType() {
		return this.itsOutputType;
	}

	// ---------------------------------------------------------------//
	// Raw PROPERTIES
	// ---------------------------------------------------------------//

	protected void setApplyACLInfo(final ApplyACLInfo[] applyACLInfo) {
		this.itsApplyACLInfo = applyACLInfo;
	}

	@Override
	public ApplyACLInfo[] applyACLInfo() {
		return this.itsApplyACLInfo;
	}

	// ---------------------------------------------------------------//
	// Object PROPERTIES
	// ---------------------------------------------------------------//

	@Override
	public boolean equals(final Object object) {
		if (object instanceof ActionInfo) {
			final ActionInfo other = (ActionInfo) object;
			// Only names are compared, so two actions with different commands or contexts but the
			// same name are equal.
			return this.name().equals(other.name());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from the name alone to stay consistent with equals.
		return this.name().hashCode();
	}

	@Override
	public final OutputMode getPrimaryOutputMode() {
		// This is the first valid token of the output-mode string, or NORMAL when there was none.
		return this.itsOutputModeList.get(0);
	}

	@Override
	public boolean providesOutputMode(final OutputMode outputMode) {
		// Uses the enum's identity equality, so a null argument simply returns false.
		return this.itsOutputModeList.contains(outputMode);
	}

	@Override
	public ContentMode contentMode() {
		return this.itsContentMode;
	}

	@Override
	public String contentName() {
		return this.itsContentName;
	}

	@Override
	public String loadConf() {
		return this.itsLoadConf;
	}

	private static Log getLog() {
		return LogFactory.getLog(BaseActionInfo.class);
	}
}
