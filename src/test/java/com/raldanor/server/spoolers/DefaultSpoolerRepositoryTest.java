/*
 * Tests the spooler repository against an embedded Hazelcast member by way of shared static state.
 * start() binds the EF_ROOT services, starts Hazelcast from a rewritten config and then builds the
 * repository; stop() shuts both down. The single test creates two spoolers for one user, checks
 * that they can be found by URI and by user, and then starts the reaper with init(). It polls
 * until the expired spooler has gone, then checks that its directory went with it.
 */
package com.raldanor.server.spoolers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.acl.AuthorizationManagerImpl;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.User;
import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.utils.EfRootFixture;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.google.inject.Provider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The spooler repository on an embedded Hazelcast member: spoolers created for a user and found again, and the
 * reaper removing the expired ones through the ef.remove.spooler service of EF_ROOT.
 */
class DefaultSpoolerRepositoryTest {
    /**
     * The order of the SpoolerInfo fields is serverPath, agentPath, agentName, timeToLive, type,
     * hidden; the test passes only a server path, the agent name "local", type "data" and two
     * lifetimes.
     */
    record Info(String serverPath, String agentPath, String agentName, long timeToLive, String type, boolean hidden) implements SpoolerInfo {
    }

    /**
     * Static, so one folder serves the whole class: it holds the rewritten Hazelcast config, the
     * repository folder and the spoolers, and its name becomes the cluster name.
     */
    @TempDir
    static Path dir;

    private static HazelcastDataStructuresProvider hazelcast;
    private static DefaultSpoolerRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // One store, built with two nulls, is shared by the spooler factory and the service
        // executor.
        final ServiceDefinitionStore noAgents = new DefaultServiceDefinitionStore(null, null);
        EfRootFixture.load(binder -> {
            binder.bind(DocParser.class).to(JAXPParser.class);
            binder.bind(SourceFactory.class).to(DefaultSourceFactory.class);
            binder.bind(CacheManager.class).to(ExecutionContextCacheManager.class);
            binder.bind(SpoolerRepository.class).toProvider((Provider<SpoolerRepository>) () -> repository);
        });
        // a cluster of its own: a portal running on this machine would otherwise share its spoolers and reaper
        final String config = Files.readString(Utils.getConfFile("hazelcast.xml").toPath()).replace("RaldaNorCluster", dir.getFileName().toString());
        // The property is set only around the constructor at 66 and is cleared right after it, so
        // the rewritten config path does not stay behind for later code in the same JVM.
        System.setProperty(HazelcastDataStructuresProvider.HAZELCAST_CONFIG_SYSPROP, Files.writeString(dir.resolve("hazelcast.xml"), config).toString());
        hazelcast = new HazelcastDataStructuresProvider(false);
        System.clearProperty(HazelcastDataStructuresProvider.HAZELCAST_CONFIG_SYSPROP);
        repository = new DefaultSpoolerRepository(dir.resolve("repository").toFile(), new DefaultSpoolerFactory(noAgents), hazelcast,
                new DefaultServiceExecutor(noAgents, new DefaultAgentCreator(new ServiceStrategyFactory())), new AuthorizationManagerImpl(),
                new RaldaNorPostProcessor(new DefaultSourceFactory().create(Utils.getConfFile("processor.conf").getPath())));
    }

    @AfterAll
    static void stop() {
        // The repository is stopped first, then the Hazelcast member it was given.
        repository.shutdown();
        hazelcast.shutdown();
    }

    /**
     * Compares spoolers by URI alone, as a set, so the order in which the repository returns them
     * does not matter.
     */
    private static Set<String> uris(Collection<Spooler> spoolers) {
        return spoolers.stream().map(Spooler::getURI).collect(Collectors.toSet());
    }

    @Test
    void findsTheSpoolersItCreatesAndReapsTheExpiredOnes() throws Exception {
        final User alice = new User("alice");
        final Spooler kept = repository.create(new Info(dir.toString(), null, "local", 3_600_000, "data", false), alice);
        // A lifetime of 1, against 3_600_000 for the other spooler, means only this one has
        // expired by the time the reaper runs.
        final Spooler expired = repository.create(new Info(dir.toString(), null, "local", 1, "data", false), alice);
        // A file in the directory makes the last check prove that the reaper deletes a directory
        // that is not empty.
        Files.writeString(expired.getWorkingDirectory().toPath().resolve("result.txt"), "done");
        // The user name becomes a folder under the server path: dir/alice/...
        assertTrue(kept.getWorkingDirectory().toPath().startsWith(dir.resolve("alice")));
        assertEquals(kept.getWorkingDirectory(), repository.getSpooler(kept.getURI()).getWorkingDirectory());
        assertEquals(Set.of(kept.getURI(), expired.getURI()), uris(repository.getSpoolers(alice)));

        // The reaper starts only here, after both spoolers exist, so the checks above see both of
        // them.
        repository.init();
        // Waits at most 300 × 100 ms = 30 s, and stops early once one spooler is left; if that
        // never happens, the assertion below fails.
        for (int i = 0; i < 300 && repository.getAllSpoolers().size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(Set.of(kept.getURI()), uris(repository.getAllSpoolers()));
        assertTrue(kept.getWorkingDirectory().isDirectory() && !expired.getWorkingDirectory().exists());
    }
}
