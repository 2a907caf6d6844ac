package com.raldanor.server;

import static com.raldanor.server.TestPortal.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.User;
import com.raldanor.common.service.Service;
import com.raldanor.server.authorization.cookie.CookieAuthority;
import com.raldanor.server.authorization.os.FlexibleOperatingSystemAuthorizationService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.management.ObjectName;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the portal as the container does (efroot/WEBAPP and its web.xml under embedded Jetty), once for
 * all the tests: the web jobs over HTTP (no licence is shipped, so SDF requests end at the licence error),
 * and the services behind the licence check through RaldaNor.execute on the bootstrapped injector ({@link TestPortal}).
 */
class PortalStartupTest {

  @BeforeAll
  static void setUp() throws Exception {
    Files.createDirectories(dataRoot().resolve("auth"));
    Files.writeString(dataRoot().resolve("auth/users"), "alice:secret\ncarol:right\n");
    start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    stop();
  }

  @Test
  void startsAndServesStaticFilesErrorPagesAndFilters() throws Exception {
    assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("com.raldanor.server.jmx:type=RaldaNor")));
    HttpResponse<String> index = http("index.html");
    assertEquals(200, index.statusCode());
    assertTrue(index.body().contains("EF Portal"));

    HttpResponse<byte[]> zipped = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + "index.html"))
      .header("Accept-Encoding", "gzip").build(), HttpResponse.BodyHandlers.ofByteArray());
    assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(""));

    HttpResponse<String> missing = http("nothing/here.html");
    assertEquals(404, missing.statusCode());
    assertTrue(missing.body().contains("<title>EF Portal error</title>"), missing.body());

    HttpResponse<String> post = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + "demo/demo.xml"))
      .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", base().replaceFirst("/raldanor/$", ""))
      .POST(HttpRequest.BodyPublishers.ofString("_uri=//demo/hello&_username=alice&_password=secret")).build(),
      HttpResponse.BodyHandlers.ofString());
    assertEquals(403, post.statusCode());
  }

  @Test
  void pagesAreRenderedAsFormsThatRunTheirServices() throws Exception {
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    String page = http(client, "demo/demo.xml").body();
    assertTrue(page.contains("<form") && page.contains("value=\"//demo/hello\" name=\"_uri\""), page);
    assertFalse(page.contains("echo"), page);
    String token = find("value=\"([^\"]+)\" name=\"anti-csrftoken-a2z\"", page);
    String ran = client.send(HttpRequest.newBuilder(URI.create(base() + "demo/demo.xml"))
      .header("Content-Type", "application/x-www-form-urlencoded").header("Origin", base().replaceFirst("/raldanor/$", ""))
      .POST(HttpRequest.BodyPublishers.ofString("_uri=//demo/hello&name=EF&_username=alice&_password=secret&anti-csrftoken-a2z=" + token))
      .build(), HttpResponse.BodyHandlers.ofString()).body();
    assertTrue(ran.contains("<h2>" + LICENCE_ERROR + "</h2>"), ran);
  }

  @Test
  void servicesRunInSpoolersAndTheirOutputIsPostProcessed() throws Exception {
    String hello = execute("alice", DEMO, "//demo/hello", "name", "EF");
    assertTrue(hello.contains("Hello EF"), hello);
    String spooler = find("spooler=\"([^\"]+)\"", hello);
    File dir = spoolerDir(spooler);
    assertTrue(new File(dir, "hello.txt").isFile(), dir.toString());
    assertTrue(dir.toPath().startsWith(dataRoot().resolve("spoolers")), dir.toString());

    assertTrue(execute("alice", DEMO, "//demo/groovy").contains("says 42"));

    String alice = execute("alice", DEMO, "//demo/spoolers");
    assertTrue(alice.contains(spooler), alice);
    assertTrue(alice.contains("Only for demo users"), alice);
    String bob = execute("bob", DEMO, "//demo/spoolers");
    assertFalse(bob.contains(spooler), bob);
    assertFalse(bob.contains("Only for demo users"), bob);
  }

  @Test
  void triggersAreScheduledListedPausedAndDeleted() throws Exception {
    execute("alice", DEMO, "//demo/schedule");
    String listed = execute("alice", DEMO, "//demo/triggers");
    assertTrue(listed.contains("hello-hourly"), listed);
    String paused = execute("alice", DEMO, "//demo/triggers", "do", "pause", "trigger", "hello-hourly");
    assertTrue(paused.contains("PAUSED"), paused);
    String deleted = execute("alice", DEMO, "//demo/triggers", "do", "delete", "trigger", "hello-hourly");
    assertFalse(deleted.contains("hello-hourly"), deleted);
  }

  @Test
  void authoritiesGrantOrRefuse() throws Exception {
    String demo = "demo/demo.xml?_uri=//demo/hello&_username=alice&_password=";
    assertTrue(http(demo + "secret").body().contains(LICENCE_ERROR));
    String refused = http(demo + "wrong").body();
    assertTrue(refused.contains("name=\"_password\"") && !refused.contains(LICENCE_ERROR), refused);

    assertTrue(http("demo/demo.xml?_uri=//demo/whoami", "X-Remote-User", "dave").body().contains(LICENCE_ERROR));
    assertFalse(http("demo/demo.xml?_uri=//demo/whoami", "X-Remote-User", "bad user").body().contains(LICENCE_ERROR));

    String token = token("alice");
    assertTrue(http("demo/demo.xml?_uri=//demo/token&_token=" + token).body().contains(LICENCE_ERROR));
    assertFalse(http("demo/demo.xml?_uri=//demo/token&_token=0" + token).body().contains(LICENCE_ERROR));

    HttpResponse<String> withCookie = http(demo + "secret&_login_cookie=true");
    String cookie = find("(EFLoginCookie=[^;]+)", String.join("\n", withCookie.headers().allValues("Set-Cookie")));
    assertTrue(http("demo/demo.xml?_uri=//demo/hello", "Cookie", cookie).body().contains(LICENCE_ERROR));
  }

  @Test
  void cookieOfAnUnknownTokenIsRefusedWhileOthersLogIn() throws Exception {
    SynthesizedHttpServletRequest unknown = new SynthesizedHttpServletRequest(new User(""), null) {
      @Override
      public Cookie[] getCookies() {
        return new Cookie[] { new Cookie(com.raldanor.server.authorization.cookie.CookieManager.COOKIE_LOGIN_NAME, "unknown.hash") };
      }
    };
    SynthesizedHttpServletResponse response = new SynthesizedHttpServletResponse() {
      @Override
      public void addCookie(Cookie cookie) {
      }
    };
    Future<?> logins = CompletableFuture.runAsync(() -> {
      for (int i = 0; i < 20000; i++) {
        com.raldanor.server.authorization.cookie.CookieManager.createCookie(new User("user" + i), "agent", response);
      }
    });
    while (!logins.isDone()) {
      assertNotNull(new CookieAuthority("cookie").authorize("/", unknown, response));
    }
    logins.get();
  }

  @Test
  void authenticationProcessWritingMoreThanThePipeHoldsIsReadToItsEnd() throws Exception {
    // a login profile's output, more than a pipe holds on stderr and on stdout, before the authentication result
    Process login = new ProcessBuilder("bash", "-c", "x() { head -c 200000 /dev/zero | tr '\\0' x; }; x >&2; x; echo '<ef:auth/>'").start();
    FlexibleOperatingSystemAuthorizationService authentication = new FlexibleOperatingSystemAuthorizationService("demo");
    authentication.setEnv(Service.UNIQUE_ID, "login");
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> authentication.update(login));
  }

  @Test
  void accountLocksAfterTheConfiguredFailures() throws Exception {
    String carol = "demo/demo.xml?_uri=//demo/hello&_username=carol&_password=";
    for (int i = 0; i < 3; i++) {
      assertFalse(http(carol + "wrong").body().contains(LICENCE_ERROR));
    }
    String locked = http(carol + "right").body();
    assertTrue(locked.contains("locked"), locked);
  }

  @Test
  void spoolerFileDownloadsAfterLogin() throws Exception {
    String spooler = find("spooler=\"([^\"]+)\"", execute("alice", DEMO, "//demo/hello", "name", "download"));
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    assertTrue(http(client, "demo/demo.xml?_uri=//demo/hello&_username=alice&_password=secret").body().contains(LICENCE_ERROR));
    HttpResponse<String> file = http(client, "download?_spooler=" + URLEncoder.encode(spooler, StandardCharsets.UTF_8) + "&_file=hello.txt");
    assertEquals(200, file.statusCode(), file.body());
    assertEquals("Hello download\n", file.body());
  }

  @Test
  void logoutServiceEndsTheSession() throws Exception {
    String out = execute("alice", SYSTEM, "//com.raldanor.system/logout");
    assertTrue(out.contains("successfully completed"), out);
  }
}
