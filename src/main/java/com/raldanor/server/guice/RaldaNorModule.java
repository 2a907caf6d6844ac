/*
 * Binds the core service interfaces to their default implementations, mostly as singletons.
 * RaldaNorBootstrap installs this module in the parent injector together with a runtime module and
 * ServletModule, and adds the licensing bindings in a child injector. Because that injector is
 * built in Stage.DEVELOPMENT, singletons are created lazily, which is why the bootstrap requests a
 * few of them by hand to start them.
 */
package com.raldanor.server.guice;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.AuthorizationManagerImpl;
import com.raldanor.agent.AgentCreator;
import com.raldanor.agent.DefaultAgentCreator;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.ExecutionContextCacheManager;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.environment.EC2Detector;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.environment.FileBasedEC2Detector;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.DefaultRaldaNorVersion;
import com.raldanor.common.license.RaldaNorVersion;
import com.raldanor.common.messagebus.DefaultMessageBus;
import com.raldanor.common.messagebus.MessageBus;
import com.raldanor.common.service.DefaultServiceExecutor;
import com.raldanor.common.service.DefaultServiceParserFactory;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.ServiceStrategyFactory;
import com.raldanor.common.strategy.scriptlet.Performance;
import com.raldanor.common.utils.DefaultSystemProperties;
import com.raldanor.common.utils.EFSystemProperties;
import com.raldanor.common.utils.ServiceLocator;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.DefaultDocumentCache;
import com.raldanor.common.utils.xml.DefaultStylesheetCacheFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.JAXPParser;
import com.raldanor.common.utils.xml.JAXPTransformer;
import com.raldanor.common.utils.xml.StylesheetCacheFactory;
import com.raldanor.metrics.JvmMetricsCollector;
import com.raldanor.metrics.LicenseMetricsCollector;
import com.raldanor.metrics.StatsDClient;
import com.raldanor.metrics.SystemMetricsCollector;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.server.DefaultUserPreferencesManager;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.UserPreferencesManager;
import com.raldanor.server.audit.AuditSystem;
import com.raldanor.server.audit.EFPortalAuditSystem;
import com.raldanor.server.authorization.AccountLocker;
import com.raldanor.server.authorization.CentralAuthority;
import com.raldanor.server.authorization.DefaultAccountLocker;
import com.raldanor.server.enterprise.AccountDataStructureProvider;
import com.raldanor.server.enterprise.DistributedDataStructureProvider;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.enterprise.HazelcastDataStructuresProvider;
import com.raldanor.server.enterprise.LicenseDataStructureProvider;
import com.raldanor.server.enterprise.SpoolerDataStructureProvider;
import com.raldanor.server.services.DefaultServiceFactory;
import com.raldanor.server.spoolers.DefaultSpoolerFactory;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * Guice module of RaldaNor.
 */
public class RaldaNorModule extends AbstractModule {

  @Override
  protected void configure() {
    // Utils
    this.bind(ServiceLocator.class).to(GuiceLocator.class).in(Singleton.class);

    // Bound to itself as one shared instance. The bootstrap reads it from the parent injector to
    // choose the licensing method, while findRaldaNorVersion builds a separate context with its
    // own FileBasedEC2Detector.
    this.bind(RaldaNorContext.class).in(Singleton.class);
    this.bind(CacheManager.class).to(ExecutionContextCacheManager.class).in(Singleton.class);
    // The bootstrap also binds SourceFactory in its own SourceFactoryModule, inside a separate
    // injector used only to load the post-processor source before this module is installed.
    this.bind(SourceFactory.class).to(DefaultSourceFactory.class).in(Singleton.class);
    this.bind(DocParser.class).to(JAXPParser.class).in(Singleton.class);
    this.bind(DocTransformer.class).to(JAXPTransformer.class).in(Singleton.class);
    this.bind(DocumentCache.class).to(DefaultDocumentCache.class).in(Singleton.class);
    this.bind(AuthorizationManager.class).to(AuthorizationManagerImpl.class).in(Singleton.class);
    this.bind(AgentCreator.class).to(DefaultAgentCreator.class).in(Singleton.class);

    this.bind(ServiceExecutor.class).to(DefaultServiceExecutor.class).in(Singleton.class);
    this.bind(ServiceParserFactory.class).to(DefaultServiceParserFactory.class).in(Singleton.class);
    this.bind(ServiceFactory.class).to(DefaultServiceFactory.class).in(Singleton.class);
    this.bind(StylesheetCacheFactory.class).to(DefaultStylesheetCacheFactory.class).in(Singleton.class);
    this.bind(MessageBus.class).to(DefaultMessageBus.class).in(Singleton.class);
    this.bind(EFSystemProperties.class).to(DefaultSystemProperties.class).in(Singleton.class);

    // Service Execution
    this.bind(ServiceStrategyFactory.class).in(Singleton.class);

    this.bind(ServiceScheduler.class).in(Singleton.class);
    this.bind(Performance.class).in(Singleton.class);
    this.bind(StatsDClient.class).in(Singleton.class);
    this.bind(SystemMetricsCollector.class).in(Singleton.class);
    this.bind(JvmMetricsCollector.class).in(Singleton.class);
    this.bind(LicenseMetricsCollector.class).in(Singleton.class);

    // Any class in this injector that needs EC2 detection receives this file-based detector.
    this.bind(EC2Detector.class).to(FileBasedEC2Detector.class).in(Singleton.class);
    // Only this binding carries a scope. The four bindings below link their interfaces to
    // FullDataStructureProvider, so each of them resolves to this same Hazelcast-backed singleton
    // rather than to separate instances.
    this.bind(FullDataStructureProvider.class).to(HazelcastDataStructuresProvider.class).in(Singleton.class);
    // Unscoped linked binding; its scope comes from the FullDataStructureProvider binding it
    // points to.
    this.bind(LicenseDataStructureProvider.class).to(FullDataStructureProvider.class);
    this.bind(SpoolerDataStructureProvider.class).to(FullDataStructureProvider.class);
    this.bind(DistributedDataStructureProvider.class).to(FullDataStructureProvider.class);
    this.bind(AccountDataStructureProvider.class).to(FullDataStructureProvider.class);

    // The bootstrap requests this manager right after RaldaNor so that it is created during
    // startup rather than on first use.
    this.bind(RaldaNorSessionManager.class).to(DefaultRaldaNorSessionManager.class).in(Singleton.class);
    this.bind(AccountLocker.class).to(DefaultAccountLocker.class).in(Singleton.class);
    this.bind(AuditSystem.class).to(EFPortalAuditSystem.class).in(Singleton.class);
    // Authentication requests are served by CentralAuthority as one shared instance.
    this.bind(AuthenticationManager.class).to(CentralAuthority.class).in(Singleton.class);

    // The spooler factory and repository are separate singletons, each bound to its own default
    // implementation.
    this.bind(SpoolerFactory.class).to(DefaultSpoolerFactory.class).in(Singleton.class);
    this.bind(SpoolerRepository.class).to(DefaultSpoolerRepository.class).in(Singleton.class);

    this.bind(UserPreferencesManager.class).to(DefaultUserPreferencesManager.class).in(Singleton.class);
    // The last binding; the licensing-specific bindings such as LicenseManager are not here but in
    // the child injector built from LicensingMethod.
    this.bind(RaldaNorVersion.class).to(DefaultRaldaNorVersion.class).in(Singleton.class);
  }

}
