package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.filter.FilterUtils;

import java.io.File;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.ObjectName;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the portal as the container does (efroot/WEBAPP and its web.xml under embedded Jetty), once for
 * all the tests: the web jobs over HTTP (no licence is shipped, so SDF requests end at the licence error),
 * and the services behind the licence check through {@link RaldaNor#execute} on the bootstrapped injector.
 */
class PortalStartupTest {

  private static final String LICENCE_ERROR = "EF Portal License Error";

  private static Server server;
  private static String base;
  private static String demoSdf;
  private static Path dataRoot;

  @BeforeAll
  static void start() throws Exception {
    Path build = Path.of(PortalStartupTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    String efRoot = new File("efroot").getAbsolutePath();
    dataRoot = build.resolve("efdata");
    System.setProperty("EF_ROOT", efRoot);
    System.setProperty("EF_CONF_ROOT", build.resolve("efconf").toString());
    System.setProperty("EF_DATA_ROOT", dataRoot.toString());
    System.setProperty("EF_TEMP_ROOT", build.resolve("eftemp").toString());
    System.setProperty("EF_LOGDIR", build.resolve("logs").toString());
    System.setProperty("EF_THEME", "default");
    System.setProperty("derby.stream.error.file", build.resolve("logs/derby.log").toString());
    Files.createDirectories(dataRoot.resolve("repository"));
    Files.createDirectories(dataRoot.resolve("auth"));
    Files.writeString(dataRoot.resolve("auth/users"), "alice:secret\ncarol:right\n");
    demoSdf = efRoot + "/WEBAPP/demo/demo.xml";

    server = new Server(0);
    WebAppContext webapp = new WebAppContext(efRoot + "/WEBAPP", "/raldanor");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/raldanor/";
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  private static HttpResponse<String> get(HttpClient client, String path, String... headers) throws Exception {
    // as a browser on the example page: the same-origin check wants a referer
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Referer", base + "demo/demo.xml");
    if (headers.length > 0) {
      request.headers(headers);
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> get(String path, String... headers) throws Exception {
    return get(HttpClient.newHttpClient(), path, headers);
  }

  /** Runs a service of the example SDF as the scheduler does: a synthesized request through RaldaNor.execute. */
  private static String run(String user, String uri, String... parameters) throws Exception {
    String sdf = uri.startsWith("//demo/") ? demoSdf : CentralAuthority.SYSTEM_SDF;
    User who = new User(user);
    SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(who, sdf);
    request.setParameter("_uri", uri);
    for (int i = 0; i < parameters.length; i += 2) {
      request.setParameter(parameters[i], parameters[i + 1]);
    }
    ContextUtils.getContext().setUser(who);
    ContextUtils.getContext().setRequest(request);
    ContextUtils.getContext().setResponse(new SynthesizedHttpServletResponse());
    ContextUtils.getContext().setResponseProperties(new ResponseProperties());
    FilterUtils.addCache(request);
    try {
      StringWriter xml = new StringWriter();
      TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(Utils.locate(RaldaNor.class).execute(uri, request)), new StreamResult(xml));
      return xml.toString();
    } finally {
      ContextUtils.clear();
    }
  }

  private static String find(String regex, String text) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    assertTrue(matcher.find(), regex + " not in " + text);
    return matcher.group(1);
  }

  @Test
  void startsAndServesStaticFilesErrorPagesAndFilters() throws Exception {
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.raldanor.server.jmx:type=RaldaNor")));
    HttpResponse<String> index = get("index.html");
    assertEquals(200, index.statusCode());
    assertTrue(index.body().contains("EF Portal"));

    HttpResponse<byte[]> zipped = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "index.html"))
      .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(""));

    HttpResponse<String> missing = get("nothing/here.html");
    assertEquals(404, missing.statusCode());
    assertTrue(missing.body().contains("<title>EF Portal error</title>"), missing.body());

    HttpResponse<String> post = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "demo/demo.xml"))
      .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", base.replaceFirst("/raldanor/$", ""))
      .POST(HttpRequest.BodyPublishers.ofString("_uri=//demo/hello&_username=alice&_password=secret")).build(),
      HttpResponse.BodyHandlers.ofString());
    assertEquals(403, post.statusCode());
  }

  @Test
  void pagesAreRenderedAsFormsThatRunTheirServices() throws Exception {
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String page = get(client, "demo/demo.xml").body();
    assertTrue(page.contains("<form") && page.contains("value=\"//demo/hello\" name=\"_uri\""), page);
    assertFalse(page.contains("echo"), page);
    String token = find("value=\"([^\"]+)\" name=\"anti-csrftoken-a2z\"", page);
    String ran = client.send(HttpRequest.newBuilder(URI.create(base + "demo/demo.xml"))
      .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", base.replaceFirst("/raldanor/$", ""))
      .POST(HttpRequest.BodyPublishers.ofString("_uri=//demo/hello&name=EF&_username=alice&_password=secret&anti-csrftoken-a2z=" + token))
      .build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(ran.contains("<h2>" + LICENCE_ERROR + "</h2>"), ran);
  }

  @Test
  void servicesRunInSpoolersAndTheirOutputIsPostProcessed() throws Exception {
    String hello = run("alice", "//demo/hello", "name", "EF");
    assertTrue(hello.contains("Hello EF"), hello);
    String spooler = find("spooler=\"([^\"]+)\"", hello);
    File dir = new File(URI.create(spooler.replaceFirst("^spooler:", "file:")).getPath());
    assertTrue(new File(dir, "hello.txt").isFile(), dir.toString());
    assertTrue(dir.toPath().startsWith(dataRoot.resolve("spoolers")), dir.toString());

    assertTrue(run("alice", "//demo/groovy").contains("says 42"));

    String alice = run("alice", "//demo/spoolers");
    assertTrue(alice.contains(spooler), alice);
    assertTrue(alice.contains("Only for demo users"), alice);
    String bob = run("bob", "//demo/spoolers");
    assertFalse(bob.contains(spooler), bob);
    assertFalse(bob.contains("Only for demo users"), bob);
  }

  @Test
  void triggersAreScheduledListedPausedAndDeleted() throws Exception {
    run("alice", "//demo/schedule");
    String listed = run("alice", "//demo/triggers");
    assertTrue(listed.contains("hello-hourly"), listed);
    String paused = run("alice", "//demo/triggers", "do", "pause", "trigger", "hello-hourly");
    assertTrue(paused.contains("PAUSED"), paused);
    String deleted = run("alice", "//demo/triggers", "do", "delete", "trigger", "hello-hourly");
    assertFalse(deleted.contains("hello-hourly"), deleted);
  }

  @Test
  void authoritiesGrantOrRefuse() throws Exception {
    String demo = "demo/demo.xml?_uri=//demo/hello&_username=alice&_password=";
    assertTrue(get(demo + "secret").body().contains(LICENCE_ERROR));
    String refused = get(demo + "wrong").body();
    assertTrue(refused.contains("name=\"_password\"") && !refused.contains(LICENCE_ERROR), refused);

    assertTrue(get("demo/demo.xml?_uri=//demo/whoami", "X-Remote-User", "dave").body().contains(LICENCE_ERROR));
    assertFalse(get("demo/demo.xml?_uri=//demo/whoami", "X-Remote-User", "bad user").body().contains(LICENCE_ERROR));

    Properties conf = new Properties();
    conf.setProperty("EF_USER", "alice");
    conf.setProperty("EFTOKEN_TTL", "1h");
    Files.createDirectories(dataRoot.resolve("plugins/eftoken/tokens"));
    String token = new Token(conf).createToken().getProperty(Token.KEY_TOKEN);
    assertTrue(get("demo/demo.xml?_uri=//demo/token&_token=" + token).body().contains(LICENCE_ERROR));
    assertFalse(get("demo/demo.xml?_uri=//demo/token&_token=0" + token).body().contains(LICENCE_ERROR));

    HttpResponse<String> withCookie = get(demo + "secret&_login_cookie=true");
    String cookie = find("(EFLoginCookie=[^;]+)", String.join("\n", withCookie.headers().allValues("Set-Cookie")));
    assertTrue(get("demo/demo.xml?_uri=//demo/hello", "Cookie", cookie).body().contains(LICENCE_ERROR));
  }

  @Test
  void accountLocksAfterTheConfiguredFailures() throws Exception {
    String carol = "demo/demo.xml?_uri=//demo/hello&_username=carol&_password=";
    for (int i = 0; i < 3; i++) {
      assertFalse(get(carol + "wrong").body().contains(LICENCE_ERROR));
    }
    String locked = get(carol + "right").body();
    assertTrue(locked.contains("locked"), locked);
  }

  @Test
  void spoolerFileDownloadsAfterLogin() throws Exception {
    String spooler = find("spooler=\"([^\"]+)\"", run("alice", "//demo/hello", "name", "download"));
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    assertTrue(get(client, "demo/demo.xml?_uri=//demo/hello&_username=alice&_password=secret").body().contains(LICENCE_ERROR));
    HttpResponse<String> file = get(client, "download?_spooler=" + URLEncoder.encode(spooler, StandardCharsets.UTF_8) + "&_file=hello.txt");
    assertEquals(200, file.statusCode(), file.body());
    assertEquals("Hello download\n", file.body());
  }

  @Test
  void logoutServiceEndsTheSession() throws Exception {
    String out = run("alice", "//com.raldanor.system/logout");
    assertTrue(out.contains("successfully completed"), out);
  }
}
