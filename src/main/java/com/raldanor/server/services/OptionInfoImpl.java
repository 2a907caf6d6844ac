/*
 * Reads a service option's settings from its DOM element in the constructor, then answers
 * read-only queries and validates submitted values for it. The constructor fills fields in a fixed
 * order because later helpers read earlier fields: type before the strip-prefix and filename
 * checks, and name before the textfile fallback name. The optional regex pattern is compiled at
 * once, so a bad pattern rejects the option when it is loaded. validate gets the compiled pattern
 * again under a lock, applies it, then runs a path check chosen by type, and throws
 * OptionValidationException on the first failure.
 */
package com.raldanor.server.services;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.common.service.OptionInfo;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.ValidationPatternsConf;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class OptionInfoImpl implements OptionInfo {

    private static final long serialVersionUID = 9220646030216048761L;
    private static final String DEFAULT = "text";
    private static final String TYPE = "type";
  private static final String RADIO = "radio";
  private static final String TEXTFILE = "textfile";
    private static final String LIST = "list";
    private static final String BOOLEAN = "boolean";
    private static final String PREFIX = "prefix";
    private static final String SELECTED = "selected";
    private static final String MULTI = "multi";
  private static final String TRUE = "true";
    private static final String EF_OPTION = "ef:option";
    private static final String FILENAME = "filename";
    private static final String DISABLED = "disabled";
    private static final String STRIP_PREFIX = "strip-prefix";
    private static final String END_POINT_URI = "end_point_uri";
    private static final String END_POINT_SDF = "end_point_sdf";
    private final String name;
    private final String type;
    private final String serviceUri;
    private final String label;
    private final String filename;
    private final String file;
    private final String mode;
    private final String multi;
    private final String defaultValue;
    private final ApplyACLInfo[] infos;
    private final boolean disabled;
    private final boolean stripPrefix;
    private final String endPointUri;
    private final String endPointSdf;
    private final String vroot;
    private final String patternStr;
    /**
     * Cached compiled form of the expanded pattern. It is the only mutable field, is written only
     * inside the synchronized getCompiledPattern, and is null when the option has no pattern.
     */
    private Pattern pattern;

    OptionInfoImpl(Element element, String file, String serviceUri) {
        this.name     = element.getAttribute("id");
        // An empty or absent type attribute becomes "text" here, so every later type check sees a
        // non-empty string.
        this.type     = fixType(element.getAttribute("type"));
        this.file     = file;
        this.serviceUri = serviceUri;
        this.label = element.getAttribute("label");
        this.disabled = isDisabled(element);
        this.mode     = element.getAttribute("mode");
        this.multi = element.getAttribute("multi");
        // Reads the raw type attribute rather than this.type, so an option with an empty type
        // takes the plain-text branch.
        this.defaultValue = retrieveDefaultValue(element);
        // Must run after name and type are set: getFilename reads both, and checkStripPrefix reads
        // type.
        this.filename = getFilename(element);
        this.stripPrefix = checkStripPrefix(element);
        this.endPointUri = element.getAttribute(END_POINT_URI);
        this.endPointSdf = element.getAttribute(END_POINT_SDF);
        this.vroot = element.getAttribute("vroot");
        this.patternStr = element.getAttribute("pattern");
        // Compiling now means an invalid regex throws InvalidOptionPatternException from the
        // constructor, and the option is never created.
        checkPattern();
        // Only the direct parent element is consulted: the array has one entry when that parent is
        // ACL-able and is null otherwise.
        this.infos    = getApplyACLInfo(element);
    }
    private void checkPattern() {
      getCompiledPattern();
    }
        /**
         * Expands patternStr through ValidationPatternsConf and compiles it only when nothing is
         * cached or the cached regex text differs from the expansion, so repeated calls reuse one
         * Pattern. It is synchronized so the check and the replacement of the shared field happen
         * as one step. It returns null when the attribute is void.
         */
        private synchronized Pattern getCompiledPattern() {
        if (!Utils.isVoid(patternStr)) {
          String expandedPatternStr = ValidationPatternsConf.getInstance().getPattern(patternStr);
          if (pattern == null || !pattern.pattern().equals(expandedPatternStr)) {
            try {
              pattern = Pattern.compile(expandedPatternStr);
            } catch (PatternSyntaxException pse) {
              getLog().error(String.format("Invalid regex pattern (%s) from pattern attribute (%s) of option (%s)",
                  expandedPatternStr, patternStr, name()));
              // An option with an invalid pattern is rejected
              throw new InvalidOptionPatternException(name(), patternStr, pse);
            }
          }
        } else if (pattern != null) {
          // Clears a stale compiled pattern so that validate skips the regex check.
          pattern = null;
        }
        return pattern;
    }
    @Override
    public String label() {
        return this.label;
    }

    private boolean isDisabled(Element element) {
      // Accepts disabled="disabled" or disabled="true", ignoring case; any other value, including
      // empty, leaves the option enabled.
      return element.getAttribute(DISABLED).equalsIgnoreCase(DISABLED)
          || element.getAttribute(DISABLED).equalsIgnoreCase(TRUE);
    }

    private boolean checkStripPrefix(Element element) {
      // Strip-prefix is honoured only for prefix options, matched ignoring case; every other type
      // gets false.
      if (this.type.equalsIgnoreCase(PREFIX))
        return element.getAttribute(STRIP_PREFIX).equalsIgnoreCase(TRUE);
      else
        return false;
    }

    @Override
    public ApplyACLInfo[] applyACLInfo() {
        return this.infos;
    }
    @Override
    public String defaultValue() {
        return this.defaultValue;
    }
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        // Equality and hashCode use only the name, so any OptionInfo implementation with the same
        // name is equal, and the two stay consistent.
        if (object instanceof OptionInfo) {
            OptionInfo other = (OptionInfo) object;
            equals = this.name().equals(other.name());
        }
        return equals;
    }
    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
   public int hashCode() {
        return this.name().hashCode();
    }
    @Override
    public String name() {
        return this.name;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("OptionInfo[");
        builder.append("name=");
        builder.append(this.name());
        builder.append(", type=");
        builder.append(this.type());
        builder.append(", multi=");
        builder.append(this.multi);
        builder.append(", mode=");
        builder.append(this.mode);
        builder.append("]");
        return builder.toString();
    }
    @Override
    public String type() {
        return this.type;
    }
    @Override
    public String filename() {
        return this.filename;
    }

    /**
     * An unselected boolean option gets null, while a selected boolean takes the element's first
     * text, as plain options do. A list option takes the first selected ef:option, or the first
     * ef:option when none is selected and multi is not true, so a multi list with no selection
     * gets null. A radio option takes only a selected ef:option.
     */
    static String retrieveDefaultValue(Element element) {
        String defaultValue = null;

        if( !element.getAttribute(TYPE).equalsIgnoreCase(BOOLEAN) || isSelected(element)) {
            Node textChild = element.getFirstChild();

            // case list
            if( element.getAttribute(TYPE).equalsIgnoreCase(LIST)){
                textChild = getSelectedChild(element);
                if (textChild == null && !isMulti(element)) {
                    textChild = getFirstOptionChild(element);
                }
            defaultValue = getValue(textChild);
            // case radio
      } else if (element.getAttribute(TYPE).equalsIgnoreCase(RADIO)) {
        textChild = getSelectedChild(element);
        defaultValue = getValue(textChild);
            // case regular
            } else {
                defaultValue = getText(element);
            }
        
        }

        return defaultValue;
    }


    private static boolean isMulti(Element element) {
        return Utils.isTrue(element.getAttribute(MULTI));
    }
    /**
     * An option carrying a label attribute yields its text, and otherwise its id attribute. For
     * <ef:option id="a" label="A">Alpha</ef:option> the value is "Alpha"; without the label it is
     * "a".
     */
    private static String getValue(Node node) {
        if (node == null) {
            return null;
        }
        String value = null;
        if (node.getAttributes() != null
                && node.getAttributes().getNamedItem("label") != null) {
            value = getText(node);
        } else {
            Node id = node.getAttributes().getNamedItem("id");
            if (id != null) {
                value = id.getTextContent();
            }
        }
        return value;
    }
    private static Node getFirstOptionChild(Element element) {
        Node firstChild = null;
        // getElementsByTagName matches descendants at any depth in document order, not only direct
        // children.
        NodeList children = element.getElementsByTagName(EF_OPTION);
        if (children.getLength() > 0) {
            firstChild = children.item(0);
        }
        return firstChild;
    }

    private static Node getSelectedChild(Element element) {
        Node selectedChild = null;
        NodeList children = element.getElementsByTagName(EF_OPTION);
        int length = children.getLength();
        // The loop stops at the first selected option, so when several are selected only the
        // earliest in document order counts.
        for (int i = 0; i < length && selectedChild == null; ++i) {
            Element e = (Element) children.item(i);
            if (isSelected(e)) {
                selectedChild = e;
            }
        }
        return selectedChild;
    }

    private static boolean isSelected(Element e) {
      return e.getAttribute(SELECTED).equalsIgnoreCase(TRUE)
          || e.getAttribute(SELECTED).equalsIgnoreCase(SELECTED);
    }

    /**
     * Descends through first children until it finds a node with a value. For an element whose
     * first child is the text "42", the element's own node value is null, so the text node's "42"
     * is returned. It returns null when no such node exists.
     */
    private static String getText(Node node) {

        String text = null;

        if (node != null) {
            text = node.getNodeValue();
            if (text == null) {
                text = getText(node.getFirstChild());
            }
        }

        return text;
    }
    private String getFilename(Element element) {
        String fname = null;

    // Only textfile options get a filename; for other types it stays null.
    if (isTextfile()) {
            fname = element.getAttribute(FILENAME);
            // An empty name, or one containing a slash or backslash, is replaced: for id "notes"
            // the fallback is ".textfile-notes".
            if (!isValidFilename(fname, name))
                fname = ".textfile-" + name;
        }

        return fname;
    }

    private boolean isValidFilename(String filename, String name) {

        if (Utils.isVoid(filename))
        return false;

        if (filename.contains("\\") || filename.contains("/")) {
            getLog().warn(filename + "is not a valid filename. Switching to the default one: '" + ".textfile-" + name + "'");
            return false;
        }

        return true;
    }
    private ApplyACLInfo[] getApplyACLInfo(Element element) {
        ApplyACLInfo[] aclInfos = null;
        Node parent = element.getParentNode();
        if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
            Element e = (Element) parent;
            if (ApplyACLInfo.isACLable(e.getTagName())) {
                ApplyACLInfo info = new ApplyACLInfo(e);
                info.setSource(this.file);
                aclInfos = new ApplyACLInfo[]{info};
            }
        }
        return aclInfos;
    }

    private String fixType(String type) {
        String result = DEFAULT;
        if (!Utils.isVoid(type)) {
            result = type;
        }
        return result;
    }

    boolean isMFU() {
        // Type comparisons here and in validate are case-sensitive, unlike the one in
        // checkStripPrefix.
        return this.type().equals("mfu");
    }

    boolean isSFU() {
        return this.type().equals("sfu");
    }

    @Override
    public boolean isTextfile () {
    return this.type().equals(TEXTFILE);
  }

    @Override
    public boolean isDisabled () {
      return this.disabled;
    }

    @Override
    public boolean stripPrefix () {
      return this.stripPrefix;
    }

    @Override
    public String getEndPointUri() {
        return this.endPointUri;
    }

    @Override
    public String getEndPointSdf() {
        return this.endPointSdf;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * The pattern check runs first, then at most one type-specific check. Each failure logs the
     * service, the name passed by the caller and the value, then throws OptionValidationException.
     */
    @Override
    public void validate(String actualName, String value) {
        boolean isValid = true;

        Pattern pattern = getCompiledPattern();

        // validate the pattern
      if (pattern != null) {
        // With a pattern set, a null value fails and the whole value must match, because matches()
        // anchors both ends: [0-9]+ accepts "12" but rejects "12a".
        isValid = (value != null && pattern.matcher(value).matches());
      }

        if (!isValid) {
            getLog().error(String.format(
                    "Service (%s), input validation failed for option (%s), type (%s), pattern (%s), value (%s)",
                    this.serviceUri, actualName, this.type(), this.pattern(), value));
            throw new OptionValidationException(this);
        }
        // rfb values are checked against the vroot blacklist; file and sfu values may not contain
        // any slash; mfu values go through isValidMfuValue.
        if (this.type().equals("rfb") && !isValidRfbValue(value)) {
            getLog().error(String.format(
                    "Service (%s), input validation failed for option (%s), type(%s), vroot (%s), value (%s)",
                    this.serviceUri, actualName, this.type(), this.vroot(), value));
            throw new OptionValidationException(this);
        }

        if (this.type().equals("file") && !isValidFileValue(value)) {
            getLog().error(String.format(
                "Service (%s), input validation failed for option (%s), type (%s), value (%s)",
                this.serviceUri, actualName, this.type(), value));
            throw new OptionValidationException(this);
        }
        if (this.type().equals("sfu") && !isValidFileValue(value)) {
            getLog().error(String.format(
                "Service (%s), input validation failed for option (%s), type (%s), value (%s)",
                this.serviceUri, actualName, this.type(), value));
            throw new OptionValidationException(this);
        }
        if (this.type().equals("mfu") && !isValidMfuValue(value)) {
            getLog().error(String.format(
                "Service (%s), input validation failed for option (%s), type (%s), value (%s)",
                this.serviceUri, actualName, this.type(), value));
            throw new OptionValidationException(this);
        }
    }

    /**
     * Rejects any value containing "../" and any non-empty line that starts with "/" once trimmed;
     * lines are split on LF or CRLF. For "a.txt\n /etc/x" the second line fails. A null value
     * passes.
     */
    private boolean isValidMfuValue(String value) {
    if (value != null) {
      if (value.contains("../")) {
        return false;
      } else {
        for (String file : value.split("\\r?\\n")) {
          if (!Utils.isVoid(file) && file.trim().startsWith("/")) {
            return false;
          }
        }
      }
    }
    return true;
  }

    private boolean isValidFileValue(String value) {
    // A null value passes, and any slash, as in "dir/a.txt", fails, so only a bare file name is
    // accepted.
    return value == null || !value.contains("/");
    }

    /**
     * A value containing "../" is rejected outright. The blacklist applies only when the vroot
     * resolves to the root path "/". Each non-empty trimmed line is then made absolute, normalized
     * and compared by path elements. With blacklist /etc, "etc/passwd" becomes /etc/passwd and
     * fails, while "/etcetera" passes, because Path.startsWith compares whole names. A malformed
     * path is logged and fails; null passes.
     */
    private boolean isValidRfbValue(String rfbValue) {
        if (rfbValue != null) {
            try {
                boolean isRootVroot = RfbOptionHelper.getVrootPath(vroot()).equals(Paths.get("/"));
                List<Path> vrootBlackList = RfbOptionHelper.getVrootBlackList();

              if (rfbValue.contains("../")) {
                return false;
              } else {
                for (String value : rfbValue.split("\\r?\\n")) {
                  String file = value.trim();
                  if (!Utils.isVoid(file) && isRootVroot) {
                    Path filePath = Paths.get(file.startsWith("/") ? file : "/" + file).normalize();
                    for (Path path : vrootBlackList) {
                      if (filePath.startsWith(path)) {
                        return false;
                      }
                    }
                  }
                }
              }
            } catch (InvalidPathException ipe) {
              getLog().error(String.format("Unable to build path for input string (%s) and vroot (%s)", rfbValue, vroot()));
        return false;
      }
        }
        return true;
    }

    @Override
    public String pattern() {
      // Reports the cached compiled regex, so it shows the expanded text, or an empty string when
      // none has been compiled.
      return pattern != null ? pattern.pattern() : "";
    }

    @Override
    public String vroot() {
      return this.vroot;
    }


}
