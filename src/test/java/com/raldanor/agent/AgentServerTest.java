package com.raldanor.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.SynthesizedHttpServletRequest;
import com.raldanor.server.SynthesizedHttpServletResponse;
import com.raldanor.server.filter.FilterUtils;
import com.raldanor.tools.SpoolerDumper;

import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The two programs with a main of their own, each started as a child JVM on the portal's roots as the README starts
 * it: the remote agent, on a free port given in its configuration, running the example's remote services for the
 * portal (booted as in PortalStartupTest, the services run behind the licence check through {@link RaldaNor#execute})
 * over RMI on 127.0.0.1; and the spooler dumper on the portal's spooler repository.
 */
class AgentServerTest {

  private static final Path EF_ROOT = Path.of("efroot").toAbsolutePath();

  private static final Map<String, String> ROOTS = new TreeMap<>();

  private static Path build;
  private static Server server;
  private static Process agent;

  @BeforeAll
  static void start() throws Exception {
    build = Path.of(AgentServerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    ROOTS.put("EF_ROOT", EF_ROOT.toString());
    ROOTS.put("EF_THEME", "default");
    for (String[] root : new String[][] { { "EF_CONF_ROOT", "efconf" }, { "EF_DATA_ROOT", "efdata" },
        { "EF_TEMP_ROOT", "eftemp" }, { "EF_LOGDIR", "logs" } }) {
      ROOTS.put(root[0], build.resolve(root[1]).toString());
    }
    String port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = String.valueOf(free.getLocalPort());
    }
    // efroot/conf/agent.conf, its port overridden in EF_CONF_ROOT/raldanor/agent.conf; the portal's server.conf likewise
    Path conf = Files.createDirectories(build.resolve("efconf/raldanor"));
    Files.writeString(conf.resolve("agent.conf"), "ef.agent.port=" + port + "\n");
    System.setProperty("ef.agent.port", port);
    Path out = Files.createDirectories(build.resolve("logs")).resolve("agent.out");
    agent = java(AgentServer.class).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    for (int i = 0; i < 300 && !Files.readString(out).contains("Bound Agent"); i++) {
      Thread.sleep(100);
    }
    String banner = Files.readString(out);
    assertTrue(banner.contains("RaldaNor(TM) Agent Server") && banner.contains("Bound Agent"), banner);

    ROOTS.forEach(System::setProperty);
    System.setProperty("derby.stream.error.file", build.resolve("logs/derby.log").toString());
    Files.createDirectories(build.resolve("efdata/repository"));
    server = new Server(0);
    WebAppContext webapp = new WebAppContext(EF_ROOT + "/WEBAPP", "/raldanor");
    webapp.setParentLoaderPriority(true);
    webapp.setThrowUnavailableOnStartupException(true);
    server.setHandler(webapp);
    server.start();
  }

  @AfterAll
  static void stop() throws Exception {
    agent.destroy();
    server.stop();
  }

  /** A JVM on this one's classpath running main on the portal's six roots (under the build directory). */
  private static ProcessBuilder java(Class<?> main, String... args) {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    ROOTS.forEach((name, value) -> command.add("-D" + name + "=" + value));
    command.add(main.getName());
    command.addAll(List.of(args));
    return new ProcessBuilder(command);
  }

  /** Runs a service of the example SDF as the scheduler does: a synthesized request through RaldaNor.execute. */
  private static String run(String uri, String... parameters) throws Exception {
    User who = new User("alice");
    SynthesizedHttpServletRequest request = new SynthesizedHttpServletRequest(who, EF_ROOT + "/WEBAPP/demo/demo.xml");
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
  void servicesRunOnTheRemoteAgentUntilItStops() throws Exception {
    String hello = run("//remote/hello", "name", "agent");
    Path dir = Path.of(find("dir=\"([^\"]+)\"", hello));
    assertTrue(dir.startsWith(build.resolve("efdata/spoolers/alice")), hello);
    assertEquals("Hello agent\n", Files.readString(dir.resolve("hello.txt")));
    String system = run("//remote/system");
    assertTrue(system.contains("Linux"), system);
    String log = Files.readString(build.resolve("logs/agent.log"));
    assertTrue(log.contains("Executing '//remote/hello'") && log.contains("Executing '//remote/system'"), log);

    agent.destroy();
    agent.waitFor();
    String refused = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run("//remote/hello"));
    assertTrue(refused.contains("Could not contact the targeted EF Agent (//127.0.0.1:"), refused);
  }

  @Test
  void dumperListsTheRepositorysSpoolers() throws Exception {
    String spooler = find("spooler=\"spooler://([^\"]+)\"", run("//demo/hello", "name", "dump"));
    String name = Path.of(spooler).getFileName().toString();
    String repository = build.resolve("efdata/repository").toString();

    Process plain = java(SpoolerDumper.class, repository).start();
    String dump = new String(plain.getInputStream().readAllBytes());
    assertEquals(0, plain.waitFor(), dump);
    assertTrue(dump.contains("Name is '" + name + "'") && dump.contains("Owner is 'alice'"), dump);
    assertTrue(dump.contains("Created on '") && dump.contains("Expires on '"), dump);
    assertFalse(dump.contains("GUESTS"), dump);

    Process verbose = java(SpoolerDumper.class, "-v", repository).start();
    String detail = new String(verbose.getInputStream().readAllBytes());
    assertTrue(detail.contains("GUESTS") && detail.contains("com.raldanor.common.User = '"), detail);

    Process help = java(SpoolerDumper.class).start();
    assertTrue(new String(help.getInputStream().readAllBytes()).startsWith("Usage: SpoolerDumper [-v]"));
    assertEquals(1, help.waitFor());
  }
}
