package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.RestFilter;
import com.raldanor.rest.RestHttpServletRequest;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Node;

/**
 * The portal booted once per JVM as the container does (efroot/WEBAPP and its web.xml under embedded Jetty) on the
 * six EF_* roots: the EF_ROOT shipped in the checkout, read only, and the writable roots under the build directory;
 * and what the tests on it share: services run as a user through {@link RaldaNor#execute} as the scheduler runs them,
 * HTTP requests as a browser, and the request RestFilter passes on after the eftoken login.
 */
public final class TestPortal {

  /**
   * The user running the tests, whom the os authority asks about.
   */
  public static final String ADMIN = System.getProperty("user.name");
  public static final String LICENCE_ERROR = "EF Portal License Error";
  /** SDFs under EF_ROOT */
  public static final String DEMO = "/WEBAPP/demo/demo.xml", SYSTEM = "/WEBAPP/lib/xml/com.raldanor.system.xml";
  /**
   * Taken from the working directory, so the tests must run from the checkout's top.
   */
  public static final Path EF_ROOT = Path.of("efroot").toAbsolutePath();
  /** the build directory, that holds the writable roots */
  public static final Path BUILD =
    Path.of(URI.create(TestPortal.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
  public static final Map<String, String> ROOTS = Map.of("EF_ROOT", EF_ROOT.toString(), "EF_THEME", "default",
    "EF_CONF_ROOT", BUILD.resolve("efconf").toString(), "EF_DATA_ROOT", BUILD.resolve("efdata").toString(),
    "EF_TEMP_ROOT", BUILD.resolve("eftemp").toString(), "EF_LOGDIR", BUILD.resolve("logs").toString());

  private static Server server;
  private static String base;

  private TestPortal() {
  }

  /** Sets the six roots and makes the writable ones. */
  public static void roots() throws Exception {
    // Set as system properties before the portal boots, which reads them then.
    ROOTS.forEach(System::setProperty);
    for (String root : new String[] { "efconf", "efdata", "eftemp", "logs" }) {
      Files.createDirectories(BUILD.resolve(root));
    }
  }

  /** Boots the portal, unless it runs already. */
  public static void start() throws Exception {
    // start() does nothing while a portal runs; stop() clears the server so the next start() boots
    // again.
    if (server != null) {
      return;
    }
    roots();
    System.setProperty("derby.stream.error.file", BUILD.resolve("logs/derby.log").toString());
    // Port 0 lets the system pick a free port, read back below for base.
    Server jetty = new Server(0);
    WebAppContext webapp = new WebAppContext(EF_ROOT + "/WEBAPP", "/raldanor");
    // The webapp takes classes from the test's class path first, so lookups such as Utils.locate
    // in the tests reach the portal's own instances.
    webapp.setParentLoaderPriority(true);
    // A failed startup throws from start() instead of leaving the context unavailable.
    webapp.setThrowUnavailableOnStartupException(true);
    jetty.setHandler(webapp);
    jetty.start();
    // Kept only after a successful start, so a failed boot is tried again by the next start().
    server = jetty;
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/raldanor/";
  }

  public static void stop() throws Exception {
    server.stop();
    server = null;
  }

  /** @return the portal's URL, ending with / */
  public static String base() {
    return base;
  }

  public static Path dataRoot() {
    return BUILD.resolve("efdata");
  }

  /** Runs a service of an SDF under EF_ROOT as the user, as the scheduler does: through RaldaNor.execute. */
  public static String execute(String user, String sdf, String uri, String... parameters) throws Exception {
    // The environment is closed after the service runs, even when it throws.
    try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user),
        Utils.locate(ServiceDefinitionStore.class).getService(EF_ROOT + sdf, uri))) {
      // Parameters come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
      // at the last name.
      for (int i = 0; i < parameters.length; i += 2) {
        env.getRequest().setParameter(parameters[i], parameters[i + 1]);
      }
      return toString(Utils.locate(RaldaNor.class).execute(uri, env.getRequest()));
    }
  }

  public static String toString(Node node) throws Exception {
    StringWriter xml = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(xml));
    return xml.toString();
  }

  /** GETs base() + path as a browser on the example page (the same-origin check wants a referer), with more headers. */
  public static HttpResponse<String> http(HttpClient client, String path, String... headers) throws Exception {
    // Every request names the example page as its referer.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Referer", base + "demo/demo.xml");
    if (headers.length > 0) {
      // Extra headers are name, value pairs, as HttpRequest.Builder.headers requires.
      request.headers(headers);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  public static HttpResponse<String> http(String path, String... headers) throws Exception {
    return http(HttpClient.newHttpClient(), path, headers);
  }

  /** @return the first group of the regex in the text, which must hold it */
  public static String find(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    assertTrue(matcher.find(), regex + " not in " + text);
    return matcher.group(1);
  }

  /** @return the directory of a spooler URI */
  public static File spoolerDir(String spoolerUri) {
    // The spooler: scheme is swapped for file:, so "spooler:/a/b" becomes the directory /a/b.
    return new File(URI.create(spoolerUri.replaceFirst("^spooler:", "file:")).getPath());
  }

  /** @return a new eftoken of the user, valid for an hour */
  public static String token(String user) throws Exception {
    Properties conf = new Properties();
    conf.setProperty("EF_USER", user);
    conf.setProperty("EFTOKEN_TTL", "1h");
    // The tokens directory must exist before a token is stored in it.
    Files.createDirectories(dataRoot().resolve("plugins/eftoken/tokens"));
    return new Token(conf).createToken().getProperty(Token.KEY_TOKEN);
  }

  /**
   * Logs the user in with a new token as RestFilter does and binds the request it passes on (for the REST path,
   * e.g. /grid/) to the context; ContextUtils.clear() ends it.
   */
  public static void restLogin(String user, String path) throws Exception {
    RestHttpServletRequest request = new RestHttpServletRequest(new SynthesizedHttpServletRequest(new User(""), null) {
      @Override
      public String getPathInfo() {
        return path;
      }
    });
    request.addParameter("_token", token(user));
    SynthesizedHttpServletResponse response = new SynthesizedHttpServletResponse();
    // The request and response are bound to the context before authentication, which works on
    // them.
    ContextUtils.getContext().setRequest(request);
    ContextUtils.getContext().setResponse(response);
    FilterUtils.addCache(request);
    assertTrue(Utils.locate(AuthenticationManager.class)
      .authenticate(RestFilter.REST_LOGIN, request, response, RestFilter.EFTOKEN).isAuthorized());
    // Response properties and the user are set only after the login was granted.
    ContextUtils.getContext().setResponseProperties(new ResponseProperties());
    ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request));
  }
}
