package com.ef;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.SynthesizedExecutionEnvironment;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The com.ef scriptlets through the plug-in SDFs shipped in efroot, run behind the licence check as the scheduler
 * runs services (RaldaNor.execute on the portal booted in embedded Jetty); the eftoken authority is asked over HTTP,
 * where a granted login ends at the licence error.
 */
class ScriptletServicesTest {

  private static final String ADMIN = System.getProperty("user.name");
  private static final String THEMES = "/plugins/themes/WEBAPP/themes.admin.xml";
  private static final String EFTOKEN = "/plugins/eftoken/WEBAPP/eftoken.xml";
  private static final String SYSTEM = "/WEBAPP/lib/xml/com.raldanor.system.xml";

  private static Server server;
  private static String base;
  private static Path efRoot;
  private static Path dataRoot;

  @BeforeAll
  static void start() throws Exception {
    Path build = Path.of(ScriptletServicesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    efRoot = Path.of("efroot").toAbsolutePath();
    dataRoot = build.resolve("efdata");
    System.setProperty("EF_ROOT", efRoot.toString());
    System.setProperty("EF_CONF_ROOT", build.resolve("efconf").toString());
    System.setProperty("EF_DATA_ROOT", dataRoot.toString());
    System.setProperty("EF_TEMP_ROOT", build.resolve("eftemp").toString());
    System.setProperty("EF_LOGDIR", build.resolve("logs").toString());
    System.setProperty("EF_THEME", "default");
    System.setProperty("derby.stream.error.file", build.resolve("logs/derby.log").toString());
    Files.createDirectories(dataRoot.resolve("repository"));
    // the themes services start from the defaults they ship
    FileUtils.deleteDirectory(dataRoot.resolve("plugins/themes").toFile());
    FileUtils.deleteDirectory(build.resolve("efconf/plugins/themes").toFile());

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

  /** Runs a service of an efroot SDF as the user, in the scheduler's execution context. */
  private static String run(String user, String sdf, String uri, String... parameters) throws Exception {
    try (SynthesizedExecutionEnvironment env = new SynthesizedExecutionEnvironment(new User(user),
        Utils.locate(ServiceDefinitionStore.class).getService(efRoot + sdf, uri))) {
      for (int i = 0; i < parameters.length; i += 2) {
        env.getRequest().setParameter(parameters[i], parameters[i + 1]);
      }
      StringWriter xml = new StringWriter();
      TransformerFactory.newInstance().newTransformer()
        .transform(new DOMSource(Utils.locate(RaldaNor.class).execute(uri, env.getRequest())), new StreamResult(xml));
      return xml.toString();
    }
  }

  /** @return true if the eftoken authority grants the token: the request then ends at the licence check */
  private static boolean signsIn(String token) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(base + "demo/demo.xml?_uri=//demo/token&_token=" + token))
      .header("Referer", base + "demo/demo.xml").build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body().contains("EF Portal License Error");
  }

  @Test
  void appearanceIsSavedAndReadBackAndTheLogoCopied() throws Exception {
    String saved = run(ADMIN, THEMES, "//themes/save.appearance", "themeVersion", "7", "mainColor", "ffffff",
      "customCss", "body { margin: 0 }", "customMotdEnabled", "true", "customMotd", "Maintenance at noon");
    assertTrue(saved.contains("updated correctly"), saved);
    assertTrue(run(ADMIN, THEMES, "//themes/get.css").contains("body { margin: 0 }"));
    assertTrue(run(ADMIN, THEMES, "//themes/get.motd").contains("Maintenance at noon"));
    String settings = run(ADMIN, THEMES, "//themes/get.theme.settings");
    assertTrue(settings.contains("<version>7</version>") && settings.contains("<main-color>ffffff</main-color>")
      && settings.contains("<custom-motd enabled=\"true\""), settings);
    Path themes = dataRoot.resolve("plugins/themes/themes");
    // a light banner gets dark text
    assertTrue(Files.readString(themes.resolve("css/custom.main.css")).contains("#nj-banner-actions  { color: #232f3e; }"));
    assertTrue(run(ADMIN, THEMES, "//themes/get.themes").contains("Default"));

    assertTrue(run(ADMIN, THEMES, "//themes/update.logo", "logoVersion", "3").contains("updated correctly"));
    assertArrayEquals(Files.readAllBytes(efRoot.resolve("plugins/themes/WEBAPP/default/images/logo.ef.png")),
      Files.readAllBytes(themes.resolve("images/logo.png")));
    assertTrue(Files.readString(themes.resolve("conf/current.logo.xml")).contains("<version>3</version>"));
  }

  @Test
  void aMissingRequiredPropertyAnswersTheScriptletsError() throws Exception {
    String error = run(ADMIN, THEMES, "//themes/save.appearance", "mainColor", "000000");
    assertTrue(error.contains("Missing Property") && error.contains("Required property (themeVersion) is not set."), error);
    assertFalse(error.contains("Exception"), error);
  }

  @Test
  void tokensAreCreatedAcceptedListedAndRemoved() throws Exception {
    String created = run("alice", EFTOKEN, "//eftoken/create.token", "tokenOnly", "true");
    Matcher matcher = Pattern.compile(">([0-9a-f]{32})\\s*</ef:output>").matcher(created);
    assertTrue(matcher.find(), created);
    String token = matcher.group(1);
    assertTrue(signsIn(token));
    assertTrue(run("alice", EFTOKEN, "//eftoken/list.tokens").contains(token));
    assertFalse(run("bob", EFTOKEN, "//eftoken/list.tokens").contains(token));

    assertTrue(run("alice", EFTOKEN, "//eftoken/remove.token", "EFTOKEN", token).contains("Token removed successfully"));
    assertFalse(run("alice", EFTOKEN, "//eftoken/list.tokens").contains(token));
    assertFalse(signsIn(token));
  }

  @Test
  void storedErrorsAndTheUsersListAreShown() throws Exception {
    Path errors = Files.createDirectories(Utils.getErrorsDir().toPath());
    Files.writeString(errors.resolve("error.4242.xml"),
      "<ef:error-xml xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:stdout>the stored failure</ef:stdout></ef:error-xml>");
    String shown = run(ADMIN, SYSTEM, "//com.raldanor.system/show.error.file", "errorNumber", "4242");
    assertTrue(shown.contains("the stored failure") && shown.contains("error.layout.xsl"), shown);

    // users with spoolers
    run("alice", EFTOKEN, "//eftoken/list.tokens");
    run("bob", EFTOKEN, "//eftoken/list.tokens");
    String users = run(ADMIN, SYSTEM, "//com.raldanor.system/list.users.data", "search", "ali");
    assertTrue(users.contains("<td>alice</td>") && !users.contains("<td>bob</td>"), users);
  }
}
