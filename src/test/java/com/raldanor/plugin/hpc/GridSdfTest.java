/*
 * Drives the HPC plug-in's grid services end to end in a portal started once for the class. grid()
 * runs a service of the grid SDF as the administrator. rest() calls a GridService method with the
 * administrator logged in and returns the status and the entity as JSON. refreshUntil polls the
 * cluster list until a cluster reaches a given state. The first test takes a template and a
 * cluster through their life, with a job submitted, inspected and killed along the way. The second
 * checks how an unknown cluster and a request without the licence step are answered.
 */
package com.raldanor.plugin.hpc;

import static com.raldanor.server.TestPortal.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.Utils;
import com.raldanor.rest.grid.GridService;
import com.raldanor.scheduler.ServiceScheduler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HPC plug-in's jobs through the grid SDF, on its MockHpcBackend, in the portal booted once (efroot/WEBAPP under
 * embedded Jetty): the services behind the licence check through RaldaNor.execute, as the scheduler runs them,
 * and the REST resource behind RestFilter's licence step. The mock's operations take hpc.mock.delay milliseconds; the
 * refresh services that the system triggers run every minute are run at once.
 */
class GridSdfTest {

  @BeforeAll
  static void setUp() throws Exception {
    // Set before the portal starts, so each of the mock's operations takes 200 ms.
    System.setProperty("hpc.mock.delay", "200");
    start();
  }

  @AfterAll
  static void tearDown() throws Exception {
    stop();
  }

  /** Runs a service of the grid SDF as the administrator through RaldaNor.execute. */
  private static String grid(String service, String... parameters) throws Exception {
    // The parameters alternate names and values, as the calls below pass them.
    return execute(ADMIN, "/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml", "//com.raldanor.grid/" + service, parameters);
  }

  /**
   * The status and JSON that GridService answers behind RestFilter's licence step: the administrator logged in with
   * a new eftoken, and the request RestFilter passes on (as for a request to /rest/grid/...) bound to the context.
   */
  private static String rest(Callable<Response> call) throws Exception {
    try {
      restLogin(ADMIN, "/grid/");
      Response answer = call.call();
      // A 200 answer, for example, gives "200 " followed by the entity as JSON.
      return answer.getStatus() + " " + new ObjectMapper().writeValueAsString(answer.getEntity());
    } finally {
      // Runs even when the call throws, so the administrator does not stay bound to the context
      // for the next call.
      ContextUtils.clear();
    }
  }

  /** Refreshes the clusters as the system trigger does, until the cluster is in the state. */
  private static String refreshUntil(String cluster, String state) throws Exception {
    String clusters = grid("refresh.clusters");
    // The refresh runs once; after that the list is polled up to 50 times, 100 ms apart. (?s) lets
    // the pattern span lines, and [^>]* keeps id and status within one element.
    for (int i = 0; i < 50 && !clusters.matches("(?s).*id=\"" + cluster + "\"[^>]*status=\"" + state + "\".*"); i++) {
      Thread.sleep(100);
      clusters = grid("list.clusters.data");
    }
    assertTrue(clusters.matches("(?s).*id=\"" + cluster + "\"[^>]*status=\"" + state + "\".*"), clusters);
    return clusters;
  }

  @Test
  void jobsRunOnAClusterMadeFromATemplateOnTheMock() throws Exception {
    // The scheduler is read with the administrator on the context, which is cleared right after.
    ContextUtils.getContext().setUser(new User(ADMIN));
    List<String> triggered = Utils.locate(ServiceScheduler.class).getTriggers(ServiceScheduler.TriggerTypeFilter.SYSTEM)
        .stream().map(t -> t.getServiceURI()).toList();
    ContextUtils.clear();
    assertTrue(triggered.containsAll(List.of("//com.raldanor.grid/refresh.clusters", "//com.raldanor.grid/refresh.jobs",
        "//com.raldanor.grid/refresh.applications")), triggered.toString());
    // The random name keeps this template apart from others stored in the same portal.
    String name = "T-" + UUID.randomUUID();
    assertTrue(grid("import.template", "template_name", name, "template_type", "ParallelCluster2", "template_file", "",
        "template_text", "aws_region_name = eu-west-1\nscheduler = mock\nqueue_settings = normal, special\n",
        "profile_name", "p", "bucket_arn", "arn:aws:s3:::b", "region", "eu-west-1", "ssm_role_arn", "r",
        "s3_role_arn", "r", "pcluster_role_arn", "r").contains("successfully registered"));
    // The queues attribute comes from queue_settings in the template text.
    String template = find("id=\"([^\"]+)\" name=\"" + name + "\" queues=\"normal, special\"", grid("list.templates"));

    String before = grid("list.clusters.data");
    grid("create.cluster", "template_id", template, "cluster_name", "c", "user_mode", "");
    // The new cluster is the one waiting for creation whose id was absent from the list taken
    // before. orElseThrow fails the test if there is no such cluster.
    String cluster = Pattern.compile("id=\"([^\"]+)\"[^>]*status=\"WAITING_FOR_CREATION\"").matcher(grid("list.clusters.data"))
        .results().map(m -> m.group(1)).filter(id -> !before.contains(id)).findFirst().orElseThrow();
    refreshUntil(cluster, "READY");
    grid("rename.cluster", "cluster_id", cluster, "cluster_name", name);
    grid("share.cluster", "cluster_id", cluster, "acl", "alice");
    // Sharing with alice shows in userGroups as allow-to[applications:alice], in the same element
    // as the new name.
    assertTrue(grid("list.clusters.data").matches("(?s).*id=\"" + cluster + "\"[^>]*name=\"" + name
        + "\"[^>]*userGroups=\"[^\"]*allow-to\\[applications:alice\\].*"));

    String hosts = grid("list.hosts.data", "cluster", cluster);
    assertTrue(hosts.contains("host1") && hosts.contains("host2"), hosts);
    assertTrue(grid("host.info.data", "cluster", cluster, "host", "host2").contains("dcv"));
    String queues = grid("list.rule.queues", "rule_id", "ExistingClusterRules/" + cluster);
    assertTrue(queues.contains("normal") && queues.contains("special"), queues);

    // The spooler of a run of the demo hello service becomes the spooler of the submitted job.
    String spooler = find("spooler=\"([^\"]+)\"", execute(ADMIN, DEMO, "//demo/hello", "name", "hpc"));
    grid("submit", "hpc__ef_submit_cluster", "ExistingClusterRules/" + cluster, "application_spooler_uri", spooler,
        "queue", "normal", "jobname", name, "project", "p", "stdout", "out", "stderr", "err", "resource", "", "host", "",
        "submitopts", "", "command_type", "sh", "command", "hostname", "input", "");
    // Run directly, as the system trigger would, so the submitted application has its job before
    // the job list is read.
    grid("refresh.applications");
    String job = find("<[^>]*job id=\"([^\"]+)\"", grid("list.jobs.data", "cluster", cluster));
    String info = grid("job.info.data", "cluster", cluster, "jobid", job);
    assertTrue(info.contains(name) && info.contains("Running"), info);
    grid("job.action.ws", "cluster", cluster, "jobid", job, "action", "kill");
    assertTrue(grid("list.jobs.data", "cluster", cluster).contains("Exit"));

    assertTrue(rest(() -> new GridService().clusters()).contains("\"name\":\"" + name + "\""));
    // The pattern needs status 200, with host1 before host2 in the JSON.
    assertTrue(rest(() -> new GridService().hosts(null, cluster)).matches("200 .*host1.*host2.*"));
    assertTrue(rest(() -> new GridService().myJobs(null, cluster)).contains("\"id\":\"" + job + "\""));

    grid("stop.cluster", "cluster_id", cluster);
    // Each change of state is waited for before the next one is requested.
    refreshUntil(cluster, "STOPPED");
    grid("start.cluster", "cluster_id", cluster);
    refreshUntil(cluster, "READY");
    grid("delete.cluster", "cluster_id", cluster);
    refreshUntil(cluster, "DELETED");

    grid("rename.template", "template_id", template, "template_name", name + "-2");
    assertTrue(grid("list.templates").contains(name + "-2"));
    grid("delete.template", "template_id", template);
    // Checked by id, because the renamed template's name still contains the old name.
    assertFalse(grid("list.templates").contains(template));
  }

  @Test
  void unknownClusterAndMissingLicenceAreRefused() throws Exception {
    String error = grid("cluster.info", "cluster_id", "nope");
    // An unknown cluster is answered as an ef:error document naming EntityNotFoundException, not
    // thrown.
    assertTrue(error.contains("ef:error") && error.contains("EntityNotFoundException"), error);
    assertTrue(rest(() -> new GridService().hosts(null, "nope")).startsWith("400 "));

    // Requested over HTTP with only the X-Remote-User header, the page goes through the licence
    // check that grid() and rest() step past, and shows the licence error.
    String page = http("grid/lib/xml/com.raldanor.grid.xml?_uri=//com.raldanor.grid/list.clusters.data", "X-Remote-User", ADMIN).body();
    assertTrue(page.contains(LICENCE_ERROR), page);
  }
}
