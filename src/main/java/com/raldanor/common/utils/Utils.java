package com.raldanor.common.utils;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.sources.SequenceFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.lang.model.SourceVersion;

/**
 * A series of static utility methods.
 */
public abstract class Utils {

  protected Utils() {
  }

  public static Utils makeUtils() {
    // Returns an instance only once loadUtils has run; before that it throws.
    if (itsUtils != null)
      return itsUtils;
    else
      throw new IllegalStateException(
          "No Utils has been loaded via 'loadUtils'.");
  }

  /**
   * Load the root variables and set the configuration source of the given Utils.
   */
  public static void loadUtils(Utils utils) {

    // Root variables must be in MY_PROPS before the configuration source is requested, since
    // loadConfSources expands ${EF_ROOT} and ${EF_CONF_ROOT} through them.
    loadVariables();

    // Assigned before the call below, which reaches the configuration source through this
    // instance.
    itsUtils = utils;

    try {
      RALDANOR_PROPERTIES.setSource(itsUtils.getConfigurationSource());
    } catch (IOException e) {
      // If we fail here there is nothing more we can do..
      throw new Error("Unable to load configuration source", e);
    }

  }

  protected abstract Source getConfigurationSource();

  public static final String DEFAULT_ENCODING = "UTF-8";

  public static final Charset DEFAULT_ENCODING_CHARSET = Charset.forName(DEFAULT_ENCODING);

  public static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

  public static final String EF_NS_ATTRIBUTE = "xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"";

  public static final String EF_ROOT = "EF_ROOT";

  public static final String EF_CONF_ROOT = "EF_CONF_ROOT";

  public static final String EF_DATA_ROOT = "EF_DATA_ROOT";

  public static final String EF_TEMP_ROOT = "EF_TEMP_ROOT";

  public static final String EF_DYNAMIC_ROOT = "EF_DYNAMIC_ROOT";

  public static final String EF_LOGDIR = "EF_LOGDIR";

  public static final String EF_ERRORS_DIR = "EF_ERRORS_DIR";

  public static final String EF_ROOT_CONTEXT = "EF_ROOT_CONTEXT";

  public static final String EF_CACHE_TIMESTAMP = "EF_CACHE_TIMESTAMP";

  public static final String EF_SPOOLER_DIR = "EF_SPOOLER_DIR";

  public static final String EF_SESSION_SPOOLER_DIR = "EF_SESSION_SPOOLER_DIR";

  public static final String EF_DOM = "ef.current.dom";

  public static final String EF_DOM_PATH = "ef.current.dom.path";

  public static final String EF_PLUGIN_PATH = "EF_PLUGIN_PATH";

  public static final String EF_RUNNING_ON_EC2 = "EF_RUNNING_ON_EC2";

  public static final String EF_THEME = "EF_THEME";

  public static final String EF_STREAM_SCRIPTS_PROPERTY = "EF_STREAM_SCRIPTS";

  public static final String EF_CHARSET = "EF_CHARSET";

  public static final String EF_ADMIN = "EF_ADMIN";

  public static final String EF_FILTER_CSRF_TOKEN_CHECK_PROPERTY = "ef.filter.csrf.tokenCheck";

  private static String efFilterCsrfTokenCheck;

  public static final String ANTI_CSRF_TOKEN_NAME = "anti-csrftoken-a2z";

  public static final String ANTI_CSRF_TOKEN_SESSION_NAME = "ANTI_CSRFTOKEN_A2Z";

  public static final String EF_LOGIN_COOKIE = "EF_LOGIN_COOKIE";

  public static final String EF_CONF_DIR = "${EF_ROOT}" + File.separator + "conf" + File.separator;

  public static final String EF_ENTERPRISE_SERVERS = "ef.enterprise.servers";

  public static final String EF_PRODUCT = "ef.product";

  public static final String EF_SPOOLER_DEFAULT_PROJECT = "ef.spooler.default.project";

  /**
   * {@link #keepScripts()} enables or disables scripts keeping. If enabled scripts are
   * created but not deleted after a run. This flag is intended for debug
   * purposes only.
   */
  public static boolean keepScripts() {
    // Uses Boolean.parseBoolean, so only "true", in any case, enables it. "yes" and "on", which
    // isTrue accepts for streamScripts, leave it off.
    return (Boolean.parseBoolean(getProperty(EF_KEEP_SCRIPTS, "false")));
  }

  /**
   * @return whether script streaming should be used or not
   */
  public static boolean streamScripts() {
    return checkProperty(EF_STREAM_SCRIPTS, "true");
  }

  private static boolean checkProperty(String prop, String defaultVal) {
    return isTrue(getProperty(prop, defaultVal));
  }

  /**
   * Get the value for a configuration property.
   */
  public static String getProperty(String name) {
    return RALDANOR_PROPERTIES.getProperty(name);
  }

  /**
   * Get the value for a configuration property.
   */
  public static String getProperty(String name, String def) {
    return RALDANOR_PROPERTIES.getProperty(name, def);
  }

  /**
   * Get an integer property from the configuration properties
   */
  public static int getIntProperty(String propertyName, int defaultValue) {

    int result;
    String temp = getProperty(propertyName);
    try {
      // Missing or unparsable values give the default. Integer.parseInt does not trim, so " 5"
      // also gives the default.
      result = (null == temp ? defaultValue : Integer.parseInt(temp));
    } catch (NumberFormatException e) {
      result = defaultValue;
    }

    return result;
  }

  /**
   * Enumerate the loaded properties
   */
  public static Iterable<String> enumerateProperties() {
    return RALDANOR_PROPERTIES.propertyNames();
  }

  /**
   * Returns <tt>true</tt> if this code runs on the server side, false otherwise.
   */
  public abstract boolean onServerSide();

  /**
   * @return true if the code is running on agent side.
   */
  public boolean onAgentSide() {
    return !onServerSide();
  }

  /**
   * Load a list of properties files with a given suffix
   * <ul>
   * <li>load a static conf file
   * <li>load an optional custom conf file
   * <li>if there is an <em>EF_CONF_ID</em>, load the optional custom conf file
   * with <em>.EF_CONF_ID</em> inserted before the <em>.conf</em> suffix
   */
  protected static Source loadConfSources(String conf) throws Error {
    try {
      // The static conf file is mandatory here; loadOptionalConfSources differs only in making it
      // optional. Sources are added as static, then custom, then profile-specific, joined with
      // "\n". SourceCreateException surfaces as an Error.
      SequenceFileSource sequenceFileSource = new SequenceFileSource("\n", staticConfFileForName(conf));

      sequenceFileSource.addOptional(customConfFileForName(conf));

      final String localProfile = System.getProperty("EF_CONF_ID");
      if (!isVoid(localProfile)) {
        // String.replace changes every ".conf" occurrence: "web.conf" with EF_CONF_ID "dev"
        // becomes "web.dev.conf".
        String localProfileConf = conf.replace(".conf", '.' + localProfile + ".conf");
        sequenceFileSource.addOptional(customConfFileForName(localProfileConf));
      }

      return sequenceFileSource;
    } catch (SourceCreateException sce) {
      throw new Error("Unable to load conf file", sce);
    }
  }

  /**
   * Load a list of optional properties files with a given suffix
   * <ul>
   * <li>load an optional static conf file
   * <li>load an optional custom conf file
   * <li>if there is an <em>EF_CONF_ID</em>, load the optional custom conf file
   * with <em>.EF_CONF_ID</em> inserted before the <em>.conf</em> suffix
   */
  protected static Source loadOptionalConfSources(String conf) throws Error {
    try {
      SequenceFileSource sequenceFileSource = new SequenceFileSource("\n");

      sequenceFileSource.addOptional(staticConfFileForName(conf));

      sequenceFileSource.addOptional(customConfFileForName(conf));

      final String localProfile = System.getProperty("EF_CONF_ID");
      if (!isVoid(localProfile)) {
        String localProfileConf = conf.replace(".conf", '.' + localProfile + ".conf");
        sequenceFileSource.addOptional(customConfFileForName(localProfileConf));
      }

      return sequenceFileSource;
    } catch (SourceCreateException sce) {
      throw new Error("Unable to load conf file", sce);
    }
  }

  /**
   * Convert the stack trace represented by a Throwable to a String
   */
  public static String asString(Throwable throwable) {
    // A null throwable yields "" rather than a trace.
    if (throwable == null)
      return "";

    StringWriter writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    throwable.printStackTrace(printWriter);

    printWriter.flush();
    printWriter.close();

    return writer.toString();
  }

  /**
   * Get the location of the temporary directory. It uses ef.tmp.dir or
   * EF_ROOT/tmp, falling back to java.io.tmpdir. If none is usable, return null.
   */
  public static File getTempDir() {

    File tmpDir = createFileExpandingProperty(getProperty(EF_TMP_DIR));
    if (tmpDir == null || !tmpDir.exists()) {
      tmpDir = new File(getEfRoot(), TMP);
    }

    // The configured directory is used only if it exists; otherwise EF_ROOT/tmp is used. If that
    // choice is not a writable directory, java.io.tmpdir is returned without the same check. Null
    // results only when that system property is void.
    if (!isTraversable(tmpDir)) {

      String javaTmpDir = System.getProperty(JAVA_IO_TMPDIR);
      if (!isVoid(javaTmpDir)) {
        tmpDir = new File(javaTmpDir);
      } else {
        tmpDir = null;
      }
    }

    return tmpDir;
  }

  /**
   * Get the location of the log directory. It uses EF_LOGDIR or EF_ROOT/logs. If
   * the directory is not usable, return null.
   */
  public static File getLogDir() {

    File logDir = createFileExpandingProperty(getProperty(EF_LOGDIR));
    // The configured directory is used only if it exists; otherwise EF_ROOT/logs is used. Either
    // way it must pass isTraversable or null is returned.
    if (logDir == null || !logDir.exists()) {
      logDir = new File(getEfRoot(), LOG);
    }

    if (!isTraversable(logDir)) {
      logDir = null;
    }

    return logDir;
  }

  /**
   * Get the location of the error directory from EF_ERRORS_DIR, or null if it
   * is not set.
   */
  public static File getErrorsDir() {
    return createFileExpandingProperty(getProperty(EF_ERRORS_DIR));
  }

  /**
   * <code>isTraversable</code> checks if a directory is traversable, i.e., it is
   * there (EXISTS), it is a directory (IS A DIRECTORY CHECK), and it is writable
   * (WRITE PERMISSION CHECK.)
   */
  private static boolean isTraversable(File dir) {
    return (dir != null) && dir.exists() && dir.isDirectory() && dir.canWrite();
  }

  /**
   * Check if a String value is <code>null</code> or void
   */
  public static boolean isVoid(String value) {
    return (null == value) || (value.trim()).isEmpty();
  }

  /**
   * Find tokens based on a token delimiter. Always returns an array (possibly
   * empty) of tokens.
   */
  public static String[] tokens(String string, String delim) {

    String[] tokens = null;

    if (isVoid(string)) {
      // Void input gives an empty array, never null. A null or void delimiter selects
      // StringTokenizer's default whitespace set. Adjacent delimiters produce no empty tokens:
      // tokens("a,,b", ",") gives ["a","b"].
      tokens = new String[0];
    } else {

      StringTokenizer stringTokenizer;
      if (isVoid(delim)) {
        stringTokenizer = new StringTokenizer(string);
      } else {
        stringTokenizer = new StringTokenizer(string, delim);
      }

      // we cycle over the tokens 2 times (the 1st time to count them, the 2nd
      // time to get
      // them.)
      tokens = new String[stringTokenizer.countTokens()];
      int i = 0;
      while (stringTokenizer.hasMoreTokens()) {
        tokens[i] = stringTokenizer.nextToken();
        i++;
      }
    }
    return tokens;
  }

  /**
   * Find tokens that are separated by white spaces in a string. Always returns an
   * array (possibly empty) of tokens.
   */
  public static String[] tokens(String string) {
    // Breaking a String into tokens using whitespace chars as delimiters.
    return tokens(string, null);
  }

  /**
   * <code>isTrue</code> returns <i>true</i> if the specified value is "true",
   * "yes" or "on"
   */
  public static boolean isTrue(String value) {
    boolean isTrue = false;
    // Trimmed and case-insensitive. A void value or anything else, such as "1", gives false, so
    // isTrue and isFalse can both be false for the same value.
    if (!isVoid(value)) {
      String s = value.trim();
      isTrue = s.equalsIgnoreCase("true") ||
          s.equalsIgnoreCase("yes") ||
          s.equalsIgnoreCase("on");
    }
    return isTrue;
  }

  /**
   * <code>isFalse</code> returns <i>true</i> if the specified value is "false",
   * "no" or "off"
   */
  public static boolean isFalse(String value) {
    boolean isFalse = false;
    if (!isVoid(value)) {
      String s = value.trim();
      isFalse = s.equalsIgnoreCase("false") ||
          s.equalsIgnoreCase("no") ||
          s.equalsIgnoreCase("off");
    }
    return isFalse;
  }

  /**
   * Check if a prop is a valid name and not a reserved keyword
   * 
   * @param prop
   *          property's name
   * @return 'true' if prop represents a valid name
   */
  public static boolean isValidPropertyName(String prop) {
    // SourceVersion.isIdentifier rejects "a.b" and "1a". The reserved check is case-sensitive, so
    // "ef_root" passes it.
    return !isVoid(prop) && !RESERVED_KEYWORDS.contains(prop) && (SourceVersion.isIdentifier(prop));
  }

  /**
   * Calculate the service name from the URI. This is just the string after the
   * rightmost '/'.
   */
  public static String uriToService(String uri) {
    String uriToService = "";

    if (!isVoid(uri)) {
      // Only the "//agent/service" form is cut at the last '/', so "//a1/svc" gives "svc". Any
      // other non-void input is returned unchanged, and void input gives "".
      if (uri.startsWith("//")) {
        int last = uri.lastIndexOf("/");
        if (last >= 0) {
          uriToService = uri.substring(last + 1);
        }
      } else {
        uriToService = uri;
      }
    }

    return uriToService;
  }

  public static String serviceToUri(String agentID, String service) {
    String uri = null;

    // service must be non-null. Services already starting with "//" pass through; "svc" with agent
    // "a1" becomes "//a1/svc".
    if (service.startsWith("//")) {
      uri = service;
    } else {
      uri = "//" + agentID + "/" + service;
    }

    return uri;
  }

  /**
   * Calculate the agent name from a URI
   */
  public static String uriToAgent(String uri) {
    String uriToAgent = "";

    if (!isVoid(uri)) {
      int start = uri.indexOf("//");
      // Only URIs starting with "//" carry an agent: "//a1/svc" gives "a1". "//a1" without a
      // further '/' gives "".
      if (start == 0) {
        uri = uri.substring(2);
        int end = uri.indexOf("/");
        if (end >= 0) {
          uriToAgent = uri.substring(0, end);
        }
      }
    }
    return uriToAgent;
  }

  /**
   * Expand the given value using the root variables.
   * 
   * @param value
   * @return expanded value
   */
  public static String expand(String value) {
    return expand(value, MY_PROPS);
  }

  /**
   * Expand the given value using the extra properties and the root variables.
   */
  public static String expand(String value, Properties extra) {
    Properties p = new Properties();
    p.putAll(extra);
    // Root variables are copied after the extra entries, so they replace same-named extras. The
    // identity check skips copying MY_PROPS onto itself when expand(value) is used. The plugin
    // path, set last, overrides both.
    if (extra != MY_PROPS) {
      p.putAll(MY_PROPS);
    }

    /* If we have a plugin_dir set it in the values to be expanded */
    String pluginPath = ContextUtils.getContext().getPluginPath();
    if (!isVoid(pluginPath)) {
      p.setProperty(Utils.EF_PLUGIN_PATH, pluginPath);
    }
    return RALDANOR_PROPERTIES.getProperty(value, p);
  }

  /**
   * Tests if a property has been properly expanded. This fails if an expansion has
   * not been performed (this i more a sort of "marker" test.
   * 
   * @param value
   *          the property value
   * @param specialString
   *          the character which should not appear in the string
   */
  public static boolean isExpanded(String value, String specialString) {
    boolean isExpanded;
    // 1. 1st check if the value exists.
    if (isVoid(value)) {
      // A void value, or a void marker string, always counts as not expanded.
      isExpanded = false;
    } else {
      // 2. 2nd check if the special string exists.
      if (isVoid(specialString))
        isExpanded = false;
      else
        // 3. 3rd check if the special string is NOT in the value:
        // if so it has been expanded.
        isExpanded = !value.contains(specialString);
    }

    return isExpanded;
  }

  public static boolean hasSpecialChar(String string) {

    boolean hasSpecialChar = false;

    if (!isVoid(string)) {
      StringCharacterIterator iter = new StringCharacterIterator(string);
      // check the 1st char.
      char c = iter.first();
      // The first character may only be a letter, digit or underscore; later ones may also be '@',
      // '-' or '.'. "-a" and "a b" give true, "a.b@c-d" gives false, and a void string gives
      // false.
      if (!Character.isLetterOrDigit(c) && (c != '_')) {
        hasSpecialChar = true;
      } else {
        c = iter.next();
      }

      while (!hasSpecialChar && (c != StringCharacterIterator.DONE)) {
        // we allow dots, dashes, underscores and '@' within the string.
        if (!Character.isLetterOrDigit(c) && (c != '@') && (c != '-') && (c != '_') && (c != '.'))
          hasSpecialChar = true;
        else
          c = iter.next();
      }
    }
    return hasSpecialChar;
  }

  public static void setEfRoot(String efRoot) {
    // A void argument falls back to the expanded EF_ROOT property. EF_LIB is kept in step with the
    // rule in loadVariables.
    if (isVoid(efRoot)) {
      efRoot = expand(RALDANOR_PROPERTIES.getProperty(EF_ROOT));
    }
    MY_PROPS.setProperty(EF_ROOT, efRoot);
    MY_PROPS.setProperty("EF_LIB", efRoot + File.separator + "WEBAPP" + File.separator + "lib");
    Utils.efRoot = efRoot;
  }

  private static void loadVariables() {
    // Each root is read only while still void, so a value already set through setEfRoot is kept.
    // getRequiredProperty throws IllegalStateException when a required root is missing or blank.
    if (isVoid(efRoot)) {
      efRoot = getRequiredProperty(EF_ROOT);
    }

    if (isVoid(efDynamicRoot)) {
      // EF_DYNAMIC_ROOT defaults to EF_ROOT. The second check also covers a property that is
      // present but blank.
      efDynamicRoot = getProperty(EF_DYNAMIC_ROOT, efRoot);
      if (isVoid(efDynamicRoot)) {
        efDynamicRoot = efRoot;
      }
    }

    if (isVoid(efConfRoot)) {
      efConfRoot = getRequiredProperty(EF_CONF_ROOT);
    }

    if (isVoid(efDataRoot)) {
      efDataRoot = getRequiredProperty(EF_DATA_ROOT);
    }

    if (isVoid(efTempRoot)) {
      efTempRoot = getRequiredProperty(EF_TEMP_ROOT);
    }

    if (isVoid(efLogDir)) {
      efLogDir = getRequiredProperty(EF_LOGDIR);
    }

    if (isVoid(efTheme)) {
      efTheme = getRequiredProperty(EF_THEME);
    }

    // EF_LIB is derived as EF_ROOT/WEBAPP/lib, the same rule setEfRoot applies.
    MY_PROPS.setProperty(EF_ROOT, efRoot);
    MY_PROPS.setProperty("EF_LIB", efRoot + File.separator + "WEBAPP" + File.separator + "lib");
    MY_PROPS.setProperty(EF_DYNAMIC_ROOT, efDynamicRoot);
    MY_PROPS.setProperty(EF_CONF_ROOT, efConfRoot);
    MY_PROPS.setProperty(EF_DATA_ROOT, efDataRoot);
    MY_PROPS.setProperty(EF_TEMP_ROOT, efTempRoot);
    MY_PROPS.setProperty(EF_LOGDIR, efLogDir);
    MY_PROPS.setProperty(EF_THEME, efTheme);

  }

  private static String getRequiredProperty(final String propertyName) {

    final String propertyValue = getProperty(propertyName);

    if (isVoid(propertyValue)) {
      throw new IllegalStateException("Missing EF Portal configuration property " + propertyName);
    }

    return propertyValue;
  }

  /**
   * Get the location of the RaldaNor Root directory.
   * 
   * @return "EF_ROOT" configuration property
   */
  public static String getEfRoot() {
    return efRoot;
  }

  /**
   * Get the location of the RaldaNor Dynamic Root directory.
   * 
   * @return "EF_DYNAMIC_ROOT" configuration property
   */
  public static String getEfDynamicRoot() {
    return efDynamicRoot;
  }

  /**
   * Get the location of the RaldaNor Configuration Root directory.
   * 
   * @return "EF_CONF_ROOT" configuration property
   */
  public static String getEfConfRoot() {
    return efConfRoot;
  }

  /**
   * Get the location of the RaldaNor Data Root directory.
   * 
   * @return "EF_DATA_ROOT" configuration property
   */
  public static String getEfDataRoot() {
    return efDataRoot;
  }

  /**
   * Get the location of the RaldaNor Temporary Root directory.
   * 
   * @return "EF_TEMP_ROOT" configuration property
   */
  public static String getEfTempRoot() {
    return efTempRoot;
  }

  /**
   * Get the name of the active theme.
   * 
   * @return "EF_THEME" configuration property
   */
  public static String getEfTheme() {
    return efTheme;
  }

  /**
   * Get the name of the root application's context.
   * 
   * @return the context path of the loaded Utils
   */
  public static String getRootContext() {
    // Requires loadUtils first, since itsUtils is null until then.
    return itsUtils.getContextPath();
  }

  /**
   * Get the path for a configuration file for RaldaNor.
   * 
   * @param subPath
   *          suffix path (main directories are prepended automatically)
   * @return Path object for conf file
   */
  public static Path getConfPath(String subPath) {
    return Paths.get(getEfRoot(), "conf", subPath);
  }

  /**
   * Get the path for a configuration file for a plugin.
   * 
   * @param pluginName
   * @param subPath
   *          suffix path (main directories are prepended automatically)
   * @return Path object for conf file
   */
  public static Path getConfPath(String pluginName, String subPath) {
    return Paths.get(getEfRoot(), "plugins", pluginName, "conf", subPath);
  }

  /**
   * Get the path for a custom configuration file for RaldaNor.
   * 
   * @param subPath
   *          suffix path (main directories are prepended automatically)
   * @return Path object for conf file
   */
  public static Path getCustomConfPath(String subPath) {
    return Paths.get(getEfConfRoot(), "raldanor", subPath);
  }

  /**
   * Get the path for a custom configuration file for a plugin.
   * 
   * @param pluginName
   * @param subPath
   *          suffix path (main directories are prepended automatically)
   * @return Path object for conf file
   */
  public static Path getCustomConfPath(String pluginName, String subPath) {
    return Paths.get(getEfConfRoot(), "plugins", pluginName, subPath);
  }

  /**
   * Get the value of ef.filter.csrf.tokenCheck
   * 
   * @return The value of the property used to activate the CSRF token
   *         control
   */
  public static String getEfFilterCsrfTokenCheck() {
    // The value is cached on the first non-void read and defaults to "true". Later configuration
    // changes are not seen.
    if (isVoid(efFilterCsrfTokenCheck)) {
      efFilterCsrfTokenCheck = getProperty(EF_FILTER_CSRF_TOKEN_CHECK_PROPERTY, "true");
    }

    return efFilterCsrfTokenCheck;
  }

  protected abstract String getContextPath();

  /**
   * Expand the given value and turn it into a file.
   * 
   * @param prop
   *          the value to expand
   * @return the file, or null if the expanded value is void
   */
  private static File createFileExpandingProperty(String prop) {

    // A void expansion gives null rather than a File for an empty path.
    String file = expand(prop);
    File fileToReturn = null;
    if (!isVoid(file)) {
      fileToReturn = new File(file);
    }
    return fileToReturn;

  }

  /**
   * Get the static conf file with the given name under EF_ROOT/conf.
   * 
   * @param confFileName
   */
  private static File staticConfFileForName(String confFileName) {
    // EF_CONF_DIR begins with ${EF_ROOT}, which is expanded here at call time, so the root
    // variables must already be loaded.
    return createFileExpandingProperty(EF_CONF_DIR + confFileName);
  }

  private static File customConfFileForName(String confFileName) {
    return createFileExpandingProperty("${EF_CONF_ROOT}/raldanor/" + confFileName);
  }

  /**
   * <code>setServiceLocator</code> configures the globally available
   * {@link ServiceLocator}.
   */
  public static void setServiceLocator(ServiceLocator locator) {
    itsLocator = locator;
  }

  /**
   * <code>locate</code> makes a lookup for the globally available
   * {@link ServiceLocator}
   * 
   * @param key
   *          a Class that identifies the service to be looked up
   */
  public static <T> T locate(Class<T> key) {
    T located = null;
    // Returns null when key is null or no locator has been installed.
    if (key != null && itsLocator != null) {
      located = itsLocator.locate(key);
    }
    return located;
  }

  /**
   * <code>initContainer</code> triggers initialization of the whole RaldaNor
   * container.
   */
  public static void initContainer() {
    // Requires setServiceLocator to have been called beforehand.
    itsLocator.init();
  }

  /**
   * <code>changeUriHost</code> fetches the host-name included in the URI and
   * substitutes it with the supplied <tt>newhost</tt> parameter
   */
  public static String changeUriHost(final String uri, final String newhost) throws IllegalArgumentException {
    if (isVoid(uri)) {
      throw new IllegalArgumentException("Parameter (uri) is null");
    }
    if (isVoid(newhost)) {
      throw new IllegalArgumentException("Parameter (newhost) is null");
    }

    final int idxDoubleSlash = uri.indexOf("//");
    if (idxDoubleSlash < 0) {
      throw new IllegalArgumentException("Port and/or '//' are not expressed in the URI (" + uri + ")");
    }

    int idxAfterHost = uri.indexOf(':', idxDoubleSlash);
    if (idxAfterHost < 0) {
      idxAfterHost = uri.indexOf('/', idxDoubleSlash + 3);
    }

    String uriHost;
    if (idxAfterHost > 0)
      uriHost = uri.substring(idxDoubleSlash + 2, idxAfterHost);
    else
      uriHost = uri.substring(idxDoubleSlash + 2);

    // if the input host (newhost) is different from that included in the uri,
    // the substitution takes place.
    String uriToChange = uri;
    // Hosts are compared ignoring case, so an equal host returns the input unchanged.
    if (!newhost.equalsIgnoreCase(uriHost)) {
      int hostStart = idxDoubleSlash + 2;
      uriToChange = uri.substring(0, hostStart) + newhost + uri.substring(hostStart + uriHost.length());
    }
    return uriToChange;
  }

  public static String findPluginRoot(String file) {
    String pluginRoot = extractPluginDir(file);

    // In case the plug-in files are under the WEBAPP path, use the directory
    // containing it
    if (pluginRoot == null && file != null) {
      // "/opt/app/WEBAPP/lib/x.jar" gives "/opt/app". index - 1 drops the separator before WEBAPP,
      // and index >= 1 leaves a path starting with WEBAPP unresolved, so the result stays null.
      int index = file.indexOf("WEBAPP");
      if (index >= 1) {
        pluginRoot = file.substring(0, index - 1);
      }
    }

    return pluginRoot;

  }

  private static String extractPluginDir(String fileTmp) {

    String path = null;

    if (!isVoid(fileTmp)) {

      String file = fileTmp;
      String raldanorPlugins = getEfRoot() + File.separator + "plugins";

      if (File.separatorChar == '\\') {
        file = file.replace('/', '\\');
        raldanorPlugins = raldanorPlugins.replace('/', '\\');
      }

      // With EF_ROOT "/ef", "/ef/plugins/foo/conf/a.xml" gives "/ef/plugins/foo". Files outside
      // EF_ROOT/plugins give null. Replacing '/' with '\' on Windows lets paths written with '/'
      // match.
      if (file.startsWith(raldanorPlugins)) {
        path = file.substring(raldanorPlugins.length());

        if (path.startsWith(File.separator)) {
          path = path.substring(1);
        }

        int index = path.indexOf(File.separatorChar);
        if (index >= 0) {
          path = path.substring(0, index);
        }

        path = raldanorPlugins + File.separator + path;
      }

    }

    return path;
  }

  /**
   * Get the location of the RaldaNor repository directory. It uses the
   * ef.repository.dir property.
   * 
   * @return ${EF_ROOT}/repository or ${ef.repository.dir}
   */
  public static File getRepositoryDir() {

    // We first check if the property is set
    File dir = createFileExpandingProperty(getProperty(EF_REPOSITORY_DIR));
    // Unlike the temp and log directories, there is no writability check here. EF_ROOT/repository
    // is returned even if it does not exist.
    if (dir == null || !dir.exists()) {
      dir = new File(getEfRoot(), REPOSITORY);
    }

    return dir;
  }

  public static Map<String, String[]> convertValuesToStringArray(final Map<String, ?> parameters) {

    Map<String, String[]> map = new HashMap<>();
    if (parameters != null) {

      for (Map.Entry<String, ?> entry : parameters.entrySet()) {
        // String[] values are stored as the same array instance. Null values are dropped, and
        // other values go through toString, so Integer 5 becomes {"5"}.
        if (entry.getValue() instanceof String[]) {
          map.put(entry.getKey(), (String[]) entry.getValue());
        } else if (entry.getValue() instanceof String) {
          map.put(entry.getKey(), new String[] { (String) entry.getValue() });
        } else if (entry.getValue() != null) {
          map.put(entry.getKey(), new String[] { entry.getValue().toString() });
        }
      }
    }

    return map;
  }

  public static Charset getPlatformCharset() {
    return Charset.defaultCharset();
  }

  public static Charset getDefaultCharset() {
    return DEFAULT_ENCODING_CHARSET;
  }

  public static Set<String> getLocalServerAddresses() {
    // Double-checked lazy initialisation: the field is volatile and is assigned only once the set
    // is complete and unmodifiable. If the address lookup throws, the field stays null and the
    // next call retries.
    if (null == hostIpSet) {
      synchronized (INIT_LOCK) {
        if (null == hostIpSet) {
          Set<String> ipSet = new HashSet<>();

          try {
            List<InetAddress> allMyIps = getAllAddresses();
            for (InetAddress addr : allMyIps) {
              ipSet.add(addr.getHostAddress());
            }
          } catch (UnknownHostException exc) {
            throw new RuntimeException("Cannot determine local host network information", exc);
          } catch (SocketException exc) {
            throw new RuntimeException("Error retrieving networking information from the local host", //
                exc);
          }

          hostIpSet = Collections.unmodifiableSet(ipSet);
        }
      }
    }

    return hostIpSet;
  }

  public static String getLocalServerAddress() {
    if (null == hostIp) {
      synchronized (INIT_LOCK) {
        if (null == hostIp) {
          // getLocalServerEndpoint takes INIT_LOCK again. Java monitors are reentrant, so this
          // nested acquisition does not block. An empty string results when no configured endpoint
          // is local.
          hostIp = getAddress(getLocalServerEndpoint());
        }
      }
    }
    return hostIp;
  }

  /**
   * Collect the addresses of all the local network interfaces, skipping the
   * point-to-point ones.
   */
  private static List<InetAddress> getAllAddresses() throws UnknownHostException, SocketException {
    List<InetAddress> allAddr = new ArrayList<>();

    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
    while (en.hasMoreElements()) {
      NetworkInterface intf = en.nextElement();
      Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
      while (enumIpAddr.hasMoreElements()) {
        InetAddress address = enumIpAddr.nextElement();

        if (!intf.isPointToPoint()) {
          allAddr.add(address);
        }
      }
    }

    return allAddr;
  }

  public static boolean isLocalIp(String ip) {
    return getLocalServerAddresses().contains(ip);
  }

  public static List<String> getServersAddresses() {
    if (null == serversAddresses) {
      synchronized (INIT_LOCK) {
        if (null == serversAddresses) {
          List<String> tmpServersAddresses = new ArrayList<>();

          for (String endpoint : getServersEndpoints()) {
            tmpServersAddresses.add(getAddress(endpoint));
          }
          serversAddresses = Collections.unmodifiableList(tmpServersAddresses);
        }
      }
    }
    return serversAddresses;
  }

  private static String getAddress(String endpoint) {
    if (!Utils.isVoid(endpoint)) {
      // the format of an endpoint is <IP>:<PORT>
      return endpoint.split(":")[0].trim();
    } else {
      return "";
    }
  }

  public static String getLocalServerEndpoint() {
    if (localEndpoint == null) {
      synchronized (INIT_LOCK) {
        if (localEndpoint == null) {
          localEndpoint = getLocalEndpoint(getServersEndpoints());
        }
      }
    }
    return localEndpoint;
  }

  private static String getLocalEndpoint(List<String> endpoints) {
    // The first endpoint, in configuration order, whose address is one of this host's interface
    // addresses wins. The result is "" when none matches.
    for (String endpoint : endpoints) {
      // the format of an endpoint is <IP>:<PORT>
      String address = endpoint.split(":")[0];
      if (isLocalIp(address)) {
        return endpoint;
      }
    }

    return "";
  }

  /**
   * Extract the servers endpoints from the EF conf: <br>
   * <code>ef.enterprise.servers=&lt;IP&gt;:&lt;PORT&gt;,&lt;IP&gt;:&lt;PORT&gt;</code> <br>
   */
  public static List<String> getServersEndpoints() {
    if (serversEndpoints == null) {
      synchronized (INIT_LOCK) {
        if (serversEndpoints == null) {
          serversEndpoints = Collections.unmodifiableList(getEndpoints(getProperty(EF_ENTERPRISE_SERVERS)));
        }
      }
    }
    return serversEndpoints;
  }

  private static List<String> getEndpoints(String hostsProperty) {
    // "a:1, ,b:2" yields ["a:1","b:2"]. Blank entries are dropped and order is kept; a void
    // property gives an empty list.
    List<String> endpoints = new ArrayList<>();

    if (!isVoid(hostsProperty)) {
      for (String address : hostsProperty.split(",")) {
        address = address.trim();
        if (!Utils.isVoid(address)) {
          endpoints.add(address);
        }
      }
    }
    return endpoints;
  }

  /**
   * Get a text that specify the Java Machine start time. We use the "JMX start
   * time".
   * 
   * @return the Java Machine start time in milliseconds
   */
  public static long getCacheTimestamp() {
    // JVM start time in milliseconds since the epoch. It stays constant for the life of the
    // process and changes on restart.
    return ManagementFactory.getRuntimeMXBean().getStartTime();
  }

  /**
   * This method checks if the current Java version is supported by RaldaNor.
   * <p>
   * If the Java version is supported, the method logs an informational message
   * confirming compatibility. <br>
   * If the version is not supported, a warning message is logged instead.
   * <p>
   * 
   * @param logger
   *          The logger used for logging the result.
   */
  public static void checkJavaVersion(Log logger) {

    String javaVendor = System.getProperty("java.vendor");
    String javaVersion = System.getProperty("java.version");

    // Prefix match on java.version: "17.0.9" and "21" match, "1.8.0_392" does not. The warning
    // text lists the versions by hand and must follow SUPPORTED_JAVA_VERSIONS.
    if (SUPPORTED_JAVA_VERSIONS.stream().anyMatch(javaVersion::startsWith)) {
      logger.info(String.format("Running on Java Version '%s %s'", javaVendor, javaVersion));
    } else {
      logger.warn(String.format(
          "This Java Version '%s %s' is NOT SUPPORTED. "
              + "Supported versions are Java 11, 17, 21 and 25. "
              + "Please switch to the supported version to ensure compatibility and optimal performance.",
          javaVendor, javaVersion));
    }
  }

  public static File getConfFile(String name) {
    // The custom file under EF_CONF_ROOT/raldanor wins when it exists. Otherwise the EF_ROOT/conf
    // file is returned even if it does not exist.
    File file = new File(getEfConfRoot() + "/raldanor", name);
    if (!file.exists()) {
      file = new File(getEfRoot() + "/conf", name);
    }

    return file;
  }

  public static Properties awsProperties() throws IOException {
    Properties props = new Properties();

    // The file is read as UTF-8, and a missing file fails with FileNotFoundException. A blank user
    // or password is rejected after loading.
    try (InputStreamReader reader = //
        new InputStreamReader(new FileInputStream(getConfFile(CONFIGURATION_FILE_NAME)), StandardCharsets.UTF_8)) {
      props.load(reader);
    }

    if (Utils.isVoid(props.getProperty("user")) || Utils.isVoid(props.getProperty("password"))) {
      throw new IOException(String.format("User or password not set in %s", CONFIGURATION_FILE_NAME));
    }

    return props;
  }

  public static String replaceEfRoot(String path) {
    // Inverse of expanding ${EF_ROOT}: with EF_ROOT "/ef", "/ef/conf/x" becomes
    // "${EF_ROOT}/conf/x". This is a plain prefix test, and null is returned as is.
    if ((path != null) && path.startsWith(getEfRoot())) {
      return "${EF_ROOT}" + path.substring(getEfRoot().length());
    }

    return path;
  }

  private static final String EF_KEEP_SCRIPTS = "ef.keep.scripts";

  private static final String EF_TMP_DIR = "ef.tmp.dir";

  private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";

  private static final String TMP = "tmp";

  private static final String LOG = "logs";

  private static final String EF_REPOSITORY_DIR = "ef.repository.dir";

  private static final String REPOSITORY = "repository";

  private static final String CONFIGURATION_FILE_NAME = "stats.efconf";

  private static final String EF_STREAM_SCRIPTS = "ef.stream.scripts";

  /**
   * The root variables used for expansion.
   */
  private static final Properties MY_PROPS = new Properties();

  /**
   * The key-value configuration properties.
   */
  private static final RaldanorProperties RALDANOR_PROPERTIES = new RaldanorProperties();

  /**
   * Root and per-request variable names that isValidPropertyName refuses.
   */
  private static final Set<String> RESERVED_KEYWORDS = new HashSet<>(Arrays.asList(
      "EF_ROOT",
      "EF_DYNAMIC_ROOT",
      "EF_CONF_ROOT",
      "EF_DATA_ROOT",
      "EF_TEMP_ROOT",
      "EF_LOGDIR",
      "EF_USER",
      "EF_AGENT",
      "EF_SPOOLER_DIR",
      "EF_SESSION_SPOOLER_DIR",
      "EF_SPOOLER_URI",
      "EF_SPOOLER",
      "EF_CALLSERVICE_REQUEST",
      "EF_RUN_OS_ACTION_AS_USER",
      "EF_SCHEDULED_REQUEST",
      "EF_REST_REQUEST",
      "EF_TRIGGER_ID",
      "EF_TRIGGER_GROUP",
      "EF_TRIGGER_TIMES_FIRED",
      "EF_TRIGGER_IS_SYSTEM",
      "EF_TRIGGER_PREVIOUS_RUN_TIME",
      "EF_TRIGGER_CURRENT_RUN_TIME",
      "EF_THEME"));

  private static String efRoot;

  private static String efConfRoot;

  private static String efDataRoot;

  private static String efTempRoot;

  private static String efDynamicRoot;

  private static String efLogDir;

  private static String efTheme;

  private static Utils itsUtils;

  private static ServiceLocator itsLocator;

  /**
   * One lock guards all the lazily initialised network and endpoint fields below.
   */
  private static final Object INIT_LOCK = new Object();

  private static final Set<String> SUPPORTED_JAVA_VERSIONS = Set.of("11", "17", "21", "25");

  private static volatile Set<String> hostIpSet = null;

  private static volatile String hostIp = null;

  private static volatile List<String> serversAddresses = null;

  private static volatile String localEndpoint = null;

  private static volatile List<String> serversEndpoints = null;

}
