package com.raldanor.agent;

import static com.raldanor.server.TestPortal.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.tools.SpoolerDumper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The two programs with a main of their own, each started as a child JVM on the portal's roots as the README starts
 * it: the remote agent, on a free port given in its configuration, running the example's remote services for the
 * portal (booted as in PortalStartupTest, the services run behind the licence check through RaldaNor.execute)
 * over RMI on 127.0.0.1; and the spooler dumper on the portal's spooler repository.
 */
class AgentServerTest {

  private static Process agent;
  private static Path conf;

  @BeforeAll
  static void setUp() throws Exception {
    String port;
    // A free port is found by binding port 0 and releasing it for the agent.
    try (ServerSocket free = new ServerSocket(0)) {
      port = String.valueOf(free.getLocalPort());
    }
    // efroot/conf/agent.conf, its port overridden in EF_CONF_ROOT/raldanor/agent.conf; the portal's server.conf likewise
    conf = Files.createDirectories(BUILD.resolve("efconf/raldanor")).resolve("agent.conf");
    // The override file read by the agent, removed in tearDown.
    Files.writeString(conf, "ef.agent.port=" + port + "\n");
    // The portal runs in this JVM and must target the same port.
    System.setProperty("ef.agent.port", port);
    Path out = Files.createDirectories(BUILD.resolve("logs")).resolve("agent.out");
    // Output goes to a file so the child never blocks on a full pipe, and the banner can be
    // polled.
    agent = java(AgentServer.class).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    // Waits at most 300 × 100 ms = 30 s for the agent to bind.
    for (int i = 0; i < 300 && !Files.readString(out).contains("Bound Agent"); i++) {
      Thread.sleep(100);
    }
    String banner = Files.readString(out);
    assertTrue(banner.contains("RaldaNor(TM) Agent Server") && banner.contains("Bound Agent"), banner);

    // The portal starts only after the agent is bound.
    start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    // Destroying a process that has already ended does nothing, so this is fine after the test has
    // stopped it.
    agent.destroy();
    stop();
    // the README's agent reads it too
    Files.delete(conf);
  }

  /** A JVM running main from efroot/agent, where the build puts the programs' jars, on the portal's six roots. */
  private static ProcessBuilder java(Class<?> main, String... args) {
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", EF_ROOT.resolve("agent") + File.separator + "*"));
    // Each portal root is passed as a system property.
    ROOTS.forEach((name, value) -> command.add("-D" + name + "=" + value));
    command.add(main.getName());
    command.addAll(List.of(args));
    return new ProcessBuilder(command);
  }

  @Test
  void servicesRunOnTheRemoteAgentUntilItStops() throws Exception {
    // twice, over the connection the first call made
    for (String name : new String[] { "agent", "again" }) {
      String hello = execute("alice", DEMO, "//remote/hello", "name", name);
      Path dir = Path.of(find("dir=\"([^\"]+)\"", hello));
      // The spooler directory must be under alice's spoolers.
      assertTrue(dir.startsWith(BUILD.resolve("efdata/spoolers/alice")), hello);
      assertEquals("Hello " + name + "\n", Files.readString(dir.resolve("hello.txt")));
    }
    String system = execute("alice", DEMO, "//remote/system");
    // Expects the tests to run on a Linux host.
    assertTrue(system.contains("Linux"), system);
    String log = Files.readString(BUILD.resolve("logs/agent.log"));
    assertTrue(log.contains("Executing '//remote/hello'") && log.contains("Executing '//remote/system'"), log);

    agent.destroy();
    agent.waitFor();
    // The time limit keeps an unreachable agent from hanging the test.
    String refused = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> execute("alice", DEMO, "//remote/hello"));
    assertTrue(refused.contains("Could not contact the targeted EF Agent (//127.0.0.1:"), refused);
  }

  @Test
  void dumperListsTheRepositorysSpoolers() throws Exception {
    // A demo service run leaves a spooler in the repository to dump.
    String spooler = find("spooler=\"spooler://([^\"]+)\"", execute("alice", DEMO, "//demo/hello", "name", "dump"));
    String name = Path.of(spooler).getFileName().toString();
    String repository = BUILD.resolve("efdata/repository").toString();

    Process plain = java(SpoolerDumper.class, repository).start();
    // Standard output is read to the end before waitFor so the child cannot block on a full pipe.
    String dump = new String(plain.getInputStream().readAllBytes());
    assertEquals(0, plain.waitFor(), dump);
    assertTrue(dump.contains("Name is '" + name + "'") && dump.contains("Owner is 'alice'"), dump);
    assertTrue(dump.contains("Created on '") && dump.contains("Expires on '"), dump);
    // Group details appear only with -v.
    assertFalse(dump.contains("GUESTS"), dump);

    Process verbose = java(SpoolerDumper.class, "-v", repository).start();
    String detail = new String(verbose.getInputStream().readAllBytes());
    assertTrue(detail.contains("GUESTS") && detail.contains("com.raldanor.common.User = '"), detail);

    Process help = java(SpoolerDumper.class).start();
    // With no arguments the dumper prints its usage and exits with 1.
    assertTrue(new String(help.getInputStream().readAllBytes()).startsWith("Usage: SpoolerDumper [-v]"));
    assertEquals(1, help.waitFor());
  }
}
