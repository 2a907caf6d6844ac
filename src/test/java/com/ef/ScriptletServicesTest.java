/*
 * Runs the themes, eftoken and system scriptlets end to end on one portal started for the whole
 * class. Each test calls execute with a user, an SDF path, a service URI and name/value pairs. It
 * then checks the returned text, the pages the portal serves over HTTP and the files the services
 * write under the data root. setUp clears the themes plug-in's saved data and configuration before
 * start, and tearDown stops the portal.
 */
package com.ef;

import static com.raldanor.server.TestPortal.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The com.ef scriptlets through the plug-in SDFs shipped in efroot, run behind the licence check as the scheduler
 * runs services (RaldaNor.execute on the portal booted in embedded Jetty); the eftoken authority is asked over HTTP,
 * where a granted login ends at the licence error.
 */
class ScriptletServicesTest {

  private static final String THEMES = "/plugins/themes/WEBAPP/themes.admin.xml";
  private static final String EFTOKEN = "/plugins/eftoken/WEBAPP/eftoken.xml";

  @BeforeAll
  static void setUp() throws Exception {
    // the themes services start from the defaults they ship
    FileUtils.deleteDirectory(dataRoot().resolve("plugins/themes").toFile());
    FileUtils.deleteDirectory(BUILD.resolve("efconf/plugins/themes").toFile());
    // The portal starts only after both deletions, so it boots without a theme saved by an earlier
    // run.
    start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    stop();
  }

  /** @return true if the eftoken authority grants the token: the request then ends at the licence check */
  private static boolean signsIn(String token) throws Exception {
    // Only the licence error text is looked for, so a refused token and any other failure both
    // read as false.
    return http("demo/demo.xml?_uri=//demo/token&_token=" + token).body().contains(LICENCE_ERROR);
  }

  @Test
  void appearanceIsSavedAndReadBackAndTheLogoCopied() throws Exception {
    // Every property is passed and defaultRedirect is empty, which the next check ties to the
    // default start page.
    String saved = execute(ADMIN, THEMES, "//themes/save.appearance", "themeVersion", "7", "mainColor", "ffffff",
      "customCss", "body { margin: 0 }", "customMotdEnabled", "true", "customMotd", "Maintenance at noon",
      "defaultRedirect", "");
    assertTrue(saved.contains("updated correctly"), saved);
    // an empty defaultRedirect restores the default start page (the same bytes as the shipped index.html)
    String start = Files.readString(EF_ROOT.resolve("WEBAPP/index.default.html"));
    // Three copies must agree: the shipped default page, the index.html served over HTTP and the
    // one written to the data root.
    assertTrue(start.equals(http("index.html").body()) && start.equals(Files.readString(dataRoot().resolve("index.html"))));
    assertTrue(execute(ADMIN, THEMES, "//themes/get.css").contains("body { margin: 0 }"));
    assertTrue(execute(ADMIN, THEMES, "//themes/get.motd").contains("Maintenance at noon"));
    String settings = execute(ADMIN, THEMES, "//themes/get.theme.settings");
    assertTrue(settings.contains("<version>7</version>") && settings.contains("<main-color>ffffff</main-color>")
      && settings.contains("<custom-motd enabled=\"true\""), settings);
    Path themes = dataRoot().resolve("plugins/themes/themes");
    // a light banner gets dark text
    assertTrue(Files.readString(themes.resolve("css/custom.main.css")).contains("#nj-banner-actions  { color: #232f3e; }"));
    assertTrue(execute(ADMIN, THEMES, "//themes/get.themes").contains("Default"));

    assertTrue(execute(ADMIN, THEMES, "//themes/update.logo", "logoVersion", "3").contains("updated correctly"));
    // update.logo was sent only a version, and the saved logo must equal the shipped default one
    // byte for byte.
    assertArrayEquals(Files.readAllBytes(EF_ROOT.resolve("plugins/themes/WEBAPP/default/images/logo.ef.png")),
      Files.readAllBytes(themes.resolve("images/logo.png")));
    assertTrue(Files.readString(themes.resolve("conf/current.logo.xml")).contains("<version>3</version>"));
  }

  @Test
  void aMissingRequiredPropertyAnswersTheScriptletsError() throws Exception {
    // themeVersion is left out, so save.appearance has a required property unset.
    String error = execute(ADMIN, THEMES, "//themes/save.appearance", "mainColor", "000000");
    assertTrue(error.contains("Missing Property") && error.contains("Required property (themeVersion) is not set."), error);
    // The answer must be the scriptlet's own message, with no exception text in it.
    assertFalse(error.contains("Exception"), error);
  }

  @Test
  void tokensAreCreatedAcceptedListedAndRemoved() throws Exception {
    String created = execute("alice", EFTOKEN, "//eftoken/create.token", "tokenOnly", "true");
    // find returns the first group: the 32 lower-case hex characters just before the closing
    // output tag.
    String token = find(">([0-9a-f]{32})\\s*</ef:output>", created);
    assertTrue(signsIn(token));
    assertTrue(execute("alice", EFTOKEN, "//eftoken/list.tokens").contains(token));
    // Tokens are listed per user, so another user's list does not show this one.
    assertFalse(execute("bob", EFTOKEN, "//eftoken/list.tokens").contains(token));

    assertTrue(execute("alice", EFTOKEN, "//eftoken/remove.token", "EFTOKEN", token).contains("Token removed successfully"));
    assertFalse(execute("alice", EFTOKEN, "//eftoken/list.tokens").contains(token));
    // Once removed, the same token no longer gets past login.
    assertFalse(signsIn(token));
  }

  @Test
  void storedErrorsAndTheUsersListAreShown() throws Exception {
    Path errors = Files.createDirectories(Utils.getErrorsDir().toPath());
    Files.writeString(errors.resolve("error.4242.xml"),
      "<ef:error-xml xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\"><ef:stdout>the stored failure</ef:stdout></ef:error-xml>");
    // errorNumber 4242 selects the error.4242.xml file written above, and the answer is laid out
    // with error.layout.xsl.
    String shown = execute(ADMIN, SYSTEM, "//com.raldanor.system/show.error.file", "errorNumber", "4242");
    assertTrue(shown.contains("the stored failure") && shown.contains("error.layout.xsl"), shown);

    // users with spoolers
    execute("alice", EFTOKEN, "//eftoken/list.tokens");
    execute("bob", EFTOKEN, "//eftoken/list.tokens");
    // The search term matches one user's name and not the other's, so only one row is listed.
    String users = execute(ADMIN, SYSTEM, "//com.raldanor.system/list.users.data", "search", "ali");
    assertTrue(users.contains("<td>alice</td>") && !users.contains("<td>bob</td>"), users);
  }
}
