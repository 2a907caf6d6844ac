/*
 * Runs end-to-end checks on the portal that TestPortal boots in this JVM, driving it both over
 * HTTP with a cookie-keeping HttpClient and directly through TestPortal.execute. Several checks
 * read the shared server log from a byte offset taken with Files.size just before the step they
 * test, so they see only the lines written since. Logging in over HTTP means fetching the demo
 * page for a CSRF token, then passing credentials; reaching the licence error proves the login got
 * past authorization. Posts must carry that token with a matching Origin header.
 */
package com.raldanor.server;

import static com.raldanor.server.TestPortal.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.authorization.AuthorizationService;
import com.raldanor.common.messagebus.Message;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.messagebus.MessageReceiver;
import com.raldanor.common.utils.Utils;
import com.raldanor.metrics.JvmMetricsCollector;
import com.raldanor.metrics.LicenseMetricsCollector;
import com.raldanor.metrics.StatsDClient;
import com.raldanor.metrics.SystemMetricsCollector;
import com.raldanor.server.utils.ServerUtils;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs tried last, on the portal booted as the container does: the os authority and the logout service on
 * session expiry, the spooler commands of service output, upload into a spooler, the XSLT servlet and the filters,
 * the audit log, the message bus and the metrics bindings.
 */
class PortalJobsTest {

  /**
   * The server log under the build directory's logs folder, which TestPortal sets as EF_LOGDIR.
   */
  private static final Path LOG = BUILD.resolve("logs/server.log");
  /**
   * Login query on the demo page; callers append the user name and then &_password=.
   */
  private static final String LOGIN = "demo/demo.xml?_uri=//demo/hello&_username=";

  @BeforeAll
  static void boot() throws Exception {
    // Writes alice:secret to auth/users under the data root, the credentials that signIn and the
    // audit check use.
    Files.createDirectories(dataRoot().resolve("auth"));
    Files.writeString(dataRoot().resolve("auth/users"), "alice:secret\n");
    // start returns at once if the portal already runs in this JVM, so the users file is written
    // before either case.
    start();
  }

  @AfterAll
  static void halt() throws Exception {
    // stop clears the server reference, so a later test class boots a fresh portal.
    stop();
  }

  /** Signs the browser in as alice; @return the CSRF token of its session */
  private static String signIn(HttpClient browser) throws Exception {
    // Fetching the page first gives the browser its session cookie and the CSRF token tied to that
    // session.
    String token = find("value=\"([^\"]+)\" name=\"anti-csrftoken-a2z\"", http(browser, "demo/demo.xml").body());
    assertTrue(http(browser, LOGIN + "alice&_password=secret").body().contains(LICENCE_ERROR));
    return token;
  }

  private static HttpResponse<String> post(HttpClient browser, String token, String path, String type, byte[] body)
      throws Exception {
    return browser.send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", type)
      .header("Origin", base().replaceFirst("/raldanor/$", "")).header("X-Requested-With", "XMLHttpRequest")
      .header("anti-csrftoken-a2z", token).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  private static String post(HttpClient browser, String token, String path, String form) throws Exception {
    // Form-encoded variant that returns only the response body.
    return post(browser, token, path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8)).body();
  }

  /**
   * Decodes the log from the offset to its end. The offset comes from Files.size taken before the
   * step under test.
   */
  private static String logSince(long offset) throws Exception {
    byte[] log = Files.readAllBytes(LOG);
    return new String(log, (int) offset, log.length - (int) offset, StandardCharsets.UTF_8);
  }

  @Test
  void osAuthorityAsksTheSystemAndSessionExpiryRunsTheLogoutService() throws Exception {
    // su is asked for the password of the user running the tests, which this is not
    SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(new User(""), EF_ROOT + DEMO);
    request.setParameter("_username", ADMIN);
    request.setParameter("_password", "not the password");
    // Authenticates against the os authority directly. The refusal leaves an AuthorizationService
    // whose node is the login form.
    AuthorizationService os = Utils.locate(AuthenticationManager.class)
      .authenticate("//demo/hello", request, new SynthesizedHttpServletResponse(), "os");
    assertFalse(os.isAuthorized());
    String form = TestPortal.toString(os.toNode());
    // The refused form carries the error text and a password field again.
    assertTrue(form.contains("Wrong user name or password") && form.contains("id=\"_password\""), form);

    // A CookieManager keeps JSESSIONID, which is needed next to find the server-side session.
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    signIn(browser);
    String id = ((CookieManager) browser.cookieHandler().get()).getCookieStore().getCookies().stream()
      .filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
    // Reaches Jetty's session handler through the servlet context, so expiry can be forced from
    // the test.
    SessionHandler sessions = ((ServletContextHandler) ((ContextHandler.Context) ServerUtils.getContext())
      .getContextHandler()).getSessionHandler();
    // Log offset taken before expiry, so only the logout lines are searched.
    long mark = Files.size(LOG);
    // the session times out a second after the end of its use; then the house-keeper's round expires it
    HttpSession session = sessions.getSession(sessions.getSessionIdManager().getId(id));
    session.setMaxInactiveInterval(1);
    // complete releases the session from this access, so its inactivity clock starts now.
    sessions.complete(session);
    // 2.5 s is more than the 1 s timeout, so the session is stale when scavenge runs. scavenge
    // runs the expiry check at once rather than waiting for its scheduled round.
    Thread.sleep(2500);
    sessions.scavenge();
    String log = logSince(mark);
    // Expiry must run the logout service and write the LOGOUT_EXPIRED audit line.
    assertTrue(log.contains("Executing '//com.raldanor.system/logout'")
      && log.contains("[LOGOUT_EXPIRED] User logged out on session expiry, user: alice, authority: demo"), log);
  }

  @Test
  void spoolerCommandsOfServiceOutputRenameKeepTagRemoveListAndBrowse() throws Exception {
    // The hello service's output names the spooler it ran in; that URI is the target of every
    // command below.
    String spooler = find("spooler=\"([^\"]+)\"", execute("alice", DEMO, "//demo/hello", "name", "jobs"));
    execute("alice", DEMO, "//demo/spooler", "do", "rename", "uri", spooler, "value", "Renamed");
    execute("alice", DEMO, "//demo/spooler", "do", "keep", "uri", spooler, "value", "30d");
    // After these three steps, the spooler is named Renamed, kept 30 days and tagged blue.
    execute("alice", DEMO, "//demo/spooler", "do", "tag", "uri", spooler, "value", "blue");
    execute("bob", DEMO, "//demo/spooler", "do", "remove", "uri", spooler); // not his: it stays
    // remember stores the value in the session, and the output echoes it as an ef:session element.
    String remembered = execute("alice", DEMO, "//demo/spooler", "do", "remember", "value", "red");
    assertTrue(remembered.contains("<ef:session id=\"tag\">red</ef:session>"), remembered);

    String listed = execute("alice", DEMO, "//demo/spooler");
    // Pattern.quote makes the URI's characters literal, and the lazy .*? stops at this entry's own
    // closing tag.
    String entry = find("(<ef:spooler [^>]*uri=\"" + Pattern.quote(spooler) + "\">.*?</ef:spooler>)", listed);
    assertTrue(entry.contains("<ef:name>Renamed</ef:name>") && entry.contains("<ef:metadata attribute=\"tag\">blue</ef:metadata>"), entry);
    OffsetDateTime created = OffsetDateTime.parse(find("<ef:creation-time>([^<]+)<", entry));
    // keep 30d puts expiry beyond creation plus 29 days. The one-day margin tolerates rounding of
    // the times.
    assertTrue(OffsetDateTime.parse(find("<ef:expiration-time>([^<]+)<", entry)).isAfter(created.plusDays(29)), entry);
    // The listing gives the directory's real name alongside its alias.
    assertTrue(listed.contains("alias=\"Renamed\" name=\"" + spoolerDir(spooler).getName() + "\""), listed);
    // the keyword is taken in any case, as the TTL format check takes it
    execute("alice", DEMO, "//demo/spooler", "do", "keep", "uri", spooler, "value", "Forever");
    String kept = find("(<ef:spooler [^>]*uri=\"" + Pattern.quote(spooler) + "\">.*?</ef:spooler>)", execute("alice", DEMO, "//demo/spooler"));
    // After keep Forever, the entry has no expiration time at all.
    assertFalse(kept.contains("<ef:expiration-time>"), kept);

    execute("alice", DEMO, "//demo/spooler", "do", "remove", "uri", spooler);
    // Removing as the owner deletes the directory and drops the entry from the list.
    assertFalse(spoolerDir(spooler).exists());
    assertFalse(execute("alice", DEMO, "//demo/spooler").contains(spooler));
  }

  @Test
  void filesAreUploadedIntoASpooler() throws Exception {
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String token = signIn(browser);
    // init takes the option id, the service URI and the URL-encoded SDF URL. It answers with an
    // upload session id and a spooler, both in CDATA.
    String init = post(browser, token, "upload/init", "EF_OPTION_ID=name&EF_SERVICE_URI=//demo/hello&EF_SDF_URL="
      + URLEncoder.encode(base() + "demo/demo.xml", StandardCharsets.UTF_8));
    String sid = find("<mfu:sid><!\\[CDATA\\[(.+?)]]>", init);
    String spooler = find("<mfu:spooler><!\\[CDATA\\[(.+?)]]>", init);
    // A transaction names the target path relative to the spooler and returns a numeric tid.
    String tid = find("<mfu:tid>(\\d+)<", post(browser, token, "upload/transaction", "sid=" + sid + "&name=in/data.txt"));
    // One file part with boundary b. The CRLF before --b-- belongs to the delimiter, so the file's
    // content is uploaded plus a newline.
    byte[] multipart = ("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"data.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\nuploaded\n\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
    assertEquals("{\"success\": true}",
      post(browser, token, "upload-transaction?sid=" + sid + "&tid=" + tid, "multipart/form-data; boundary=b", multipart)
        .body().trim());
    // finish reports done once the transaction's file is in place.
    assertTrue(post(browser, token, "upload/finish", "sid=" + sid + "&tid=" + tid).contains("finish=\"done\""));
    // The file lands under the spooler directory at the path given to the transaction.
    assertEquals("uploaded\n", Files.readString(spoolerDir(spooler).toPath().resolve("in/data.txt")));

    // A name leading out of the spooler with ../ is answered with status 400.
    assertEquals(400, post(browser, token, "upload/transaction", "application/x-www-form-urlencoded",
      ("sid=" + sid + "&name=../out.txt").getBytes(StandardCharsets.UTF_8)).statusCode());
  }

  @Test
  void xsltServletEncodingHeaderAndPluginPathFilters() throws Exception {
    // Stylesheet in the temp root that prints its word parameter in brackets.
    Path xsl = BUILD.resolve("eftemp/word.xsl");
    Files.writeString(xsl, "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
      + "<xsl:output method='text'/><xsl:param name='word'/><xsl:template match='/'>[<xsl:value-of select='$word'/>]"
      + "</xsl:template></xsl:stylesheet>");
    HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String token = signIn(browser);
    // the form is sent in ISO-8859-1, which EF_CHARSET names
    HttpResponse<String> xslt = post(browser, token, "xslt?EF_CHARSET=ISO-8859-1", "application/x-www-form-urlencoded",
      ("XML=" + EF_ROOT + DEMO + "&XSL=" + xsl + "&word=caf%E9").getBytes(StandardCharsets.US_ASCII));
    assertEquals("[café]", xslt.body().trim());
    // Responses of the XSLT servlet carry X-Frame-Options SAMEORIGIN.
    assertEquals("SAMEORIGIN", xslt.headers().firstValue("X-Frame-Options").orElse(""));

    Path logo = EF_ROOT.resolve("plugins/themes/WEBAPP/default/images/logo.ef.png");
    // A plain client with no session fetches the theme file. The themes/default path maps to
    // plugins/themes/WEBAPP/default under EF_ROOT and is served as image/png, byte for byte.
    HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
      URI.create(base() + "themes/default/images/logo.ef.png")).build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("image/png", file.headers().firstValue("Content-Type").orElse(""));
    assertArrayEquals(Files.readAllBytes(logo), file.body());
  }

  @Test
  void auditLogMessageBusAndMetricsBindings() throws Exception {
    long mark = Files.size(LOG);
    assertTrue(http(LOGIN + "alice&_password=secret").body().contains(LICENCE_ERROR));
    // mallory is not in the users file, so this login fails and must be audited.
    assertFalse(http(LOGIN + "mallory&_password=guess").body().contains(LICENCE_ERROR));
    String audit = logSince(mark);
    assertTrue(audit.contains("[LOGIN] User logged in, user: alice, authority: demo, serviceUri: //demo/hello")
      && audit.contains("[LOGIN_FAILED] User login failed, error: Authentication Error Wrong user name or password, user: mallory"), audit);

    // every receiver of the message's class gets it, even after one that fails
    class Ping extends Message {
    }
    List<Message> received = new ArrayList<>();
    MessageBus bus = Utils.locate(MessageBus.class);
    // First receiver throws on every message.
    bus.registerReceiver(Ping.class, new MessageReceiver() {
      @Override
      public void receive(Message message) {
        throw new IllegalStateException("fails");
      }
    });
    // Second receiver records what it gets.
    bus.registerReceiver(Ping.class, new MessageReceiver() {
      @Override
      public void receive(Message message) {
        received.add(message);
      }
    });
    Ping ping = new Ping();
    bus.dispatch(ping);
    // An anonymous Message subclass, not a Ping, so neither Ping receiver should get it.
    bus.dispatch(new Message() {
    });
    // Only the Ping reached the second receiver, despite the first one throwing.
    assertEquals(List.of(ping), received);

    // Each metrics class must resolve to one shared instance: two lookups return the same object.
    for (Class<?> metrics : List.of(StatsDClient.class, SystemMetricsCollector.class, JvmMetricsCollector.class,
        LicenseMetricsCollector.class)) {
      assertSame(Utils.locate(metrics), Utils.locate(metrics));
    }
  }
}
