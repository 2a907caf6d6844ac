package com.raldanor.server.guice;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.environment.EC2Detector;
import com.raldanor.common.environment.RaldaNorContext;
import com.raldanor.common.environment.FileBasedEC2Detector;
import com.raldanor.common.license.LicenseUtil;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.ServiceLocator;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.DefaultSourceFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.enterprise.FullDataStructureProvider;
import com.raldanor.server.processor.RaldaNorPostProcessor;
import com.raldanor.server.utils.ServerUtils;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.Stage;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * RaldaNor bootstrap class.
 * <p>
 * This class encapsulates the creation of the Guice environment.
 */
public class RaldaNorBootstrap {

  /** The property used to refer to the repository dir */
  final static String REPOSITORY_DIR = "repositoryDir"; //$NON-NLS-1$

  /** The property used to refer to the post processor source */
  final static String POST_PROCESSOR_SOURCE = "postProcessorSource"; //$NON-NLS-1$

  private static final String ENTERPRISE_RALDANOR = "com.raldanor.server.enterprise.RaldaNor";
  private static final String PRO_RALDANOR = "com.raldanor.server.repository.pro.RaldaNor";

  private static final String ENT = "ENT";
  private static final String PRO = "PRO";

  /**
   * Maps an edition code to the RaldaNor class name tried for it.
   */
  private static final Map<String, String> ENGINFRAMES = new HashMap<>(3);

  static {
    ENGINFRAMES.put(ENT, ENTERPRISE_RALDANOR);
    ENGINFRAMES.put(PRO, PRO_RALDANOR);
  }

  /**
   * Fallback chain for loadRaldaNor: ENT falls back to PRO, and PRO maps to null, which ends the
   * search.
   */
  private static final Map<String, String> VERSIONS;

  static {
    VERSIONS = new HashMap<>(3);
    VERSIONS.put(ENT, PRO);
    VERSIONS.put(PRO, null);
  }

  /**
   * Keyed by RaldaNor class name, so every class in ENGINFRAMES needs an entry here or startup
   * fails.
   */
  private static final Map<String, String> STORES;

  static {
    STORES = new HashMap<>(3);
    STORES.put(PRO_RALDANOR, "com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore");
    STORES.put(ENTERPRISE_RALDANOR, "com.raldanor.server.enterprise.EnterpriseServiceDefinitionStore");
  }

  /**
   * Utils is loaded first (the context path with its leading slash removed, e.g. "/portal" becomes
   * "portal") because later steps read the repository dir, properties and expansion from it.
   */
  public Injector bootstrap(ServletContext servletContext) {

    // initialize the common environment first
    Utils.loadUtils(new ServerUtils(servletContext.getContextPath().replaceFirst("/", "")));

    // Registered before the first getLog call so that version and licensing messages go to the
    // configured manager.
    registerLoggerManager();

    /* Find the RaldaNor and Store to load */
    final Class<?> raldanorClass = loadRaldaNor();
    final Class<?> storeClass = loadServiceDefinitionStore(raldanorClass);

    final File repositoryDir = findRepositoryDir();
    // A throwaway injector supplies the SourceFactory because the main injector needs the Source
    // as a ready instance.
    final Source postProcessorSource = findPostProcessorSource(Guice.createInjector(new SourceFactoryModule()));

    /*
     * Parent injector, used to obtain the RaldaNorContext that selects the licensing method
     */
    final Injector tempInjector = Guice.createInjector(
      Stage.DEVELOPMENT,
      new RaldaNorModule(),
      runtimeModule(raldanorClass, storeClass,
        repositoryDir, postProcessorSource),
      new ServletModule());

    // The Singleton RaldaNorContext lives in the parent, so the child injector shares this same
    // instance.
    RaldaNorContext context = tempInjector.getInstance(RaldaNorContext.class);
    // The licensing bindings go only into the child. LicenseManager is reachable through the
    // child, never through tempInjector.
    com.google.inject.Module licensingModule = LicensingMethod.licensingModule(context);

    /*
     * Licensing module binds LicenseManager impl depending on licensing method,
     * installed in a child injector of the parent one.
     */
    Injector injector = tempInjector.createChildInjector(licensingModule);

    // initialize the ServiceLocator
    final ServiceLocator locator = injector.getInstance(ServiceLocator.class);
    ((GuiceLocator) locator).setInjector(injector);
    // The locator holds the child injector, so locate also finds the licensing bindings.
    Utils.setServiceLocator(locator);
    final ServerUtils utils = (ServerUtils) Utils.makeUtils();
    utils.setup(servletContext);

    // In DEVELOPMENT stage, singletons are built lazily. This call and the following getInstance
    // calls force the store, distributed structures, RaldaNor and session manager to be created at
    // startup.
    utils.setServiceDefinitionStore(injector.getInstance(ServiceDefinitionStore.class));

    /* needed to initialize the distributed structures */
    injector.getInstance(FullDataStructureProvider.class);

    /* needed to initialize RaldaNor */
    injector.getInstance(RaldaNor.class);

    /* Init the EFSessionManager */
    injector.getInstance(RaldaNorSessionManager.class);

    getLog().info("Guice components registered");
    return injector;
  }

  private com.google.inject.Module runtimeModule(final Class<?> raldanorClass, final Class<?> storeClass,
    final File repositoryDir,
    final Source postProcessorSource) {
    return new AbstractModule() {

      @Override
      protected void configure() {
        // concrete class and service definition store
        this.bind(RaldaNor.class).to((Class<? extends RaldaNor>) raldanorClass).in(Singleton.class);
        this.bind(ServiceDefinitionStore.class).to((Class<? extends ServiceDefinitionStore>) storeClass)
          .in(Singleton.class);
        this.bind(File.class).annotatedWith(Names.named(REPOSITORY_DIR)).toInstance(repositoryDir);
        this.bind(Source.class).annotatedWith(Names.named(POST_PROCESSOR_SOURCE)).toInstance(postProcessorSource);
        this.bind(RaldaNorPostProcessor.class).in(Singleton.class);
      }
    };
  }

  private static final class SourceFactoryModule extends AbstractModule {

    @Override
    protected void configure() {
      this.bind(SourceFactory.class).to(DefaultSourceFactory.class).in(Singleton.class);
    }
  }

  private Log getLog() {
    return LogFactory.getLog(this.getClass());
  }

  /**
   * Initializes the log manager for the webapp using suitable configuration on disk.
   * <p>
   * If such configuration is found it is installed, otherwise the stock console logger
   * is used instead.
   */
  private void registerLoggerManager() {

    // If a system property is unset, File treats the null parent as absent and the path becomes
    // relative.
    final File confFile = new File(System.getProperty("EF_ROOT"), "conf/log.server.xconf");
    final File primaryFile = new File(System.getProperty("EF_CONF_ROOT"), "raldanor/log.server.xconf");

    try {
      LogFactory.setRaldaNorLoggerManager(new DefaultRaldaNorLoggerManager(new FallbackFileSource(primaryFile, confFile)));
    }
    // @CHECKSTYLE:OFF
    catch (LogConfigureException | SourceCreateException lce) {
      // @CHECKSTYLE:ON
      lce.printStackTrace(System.err);
      System.err.println("Unable to configure default logger manager, using console");
      // Logging is not configured at this point, so the failure goes to System.err and the console
      // logger falls back to WARN.
      LogFactory.setRaldaNorLoggerManager(new ConsoleLoggerManager(ConsoleLoggerManager.WARN));
    }
  }

  /**
   * Builds its own context because no injector exists yet when the edition is chosen.
   */
  String findRaldaNorVersion() {
    final EC2Detector ec2Detector = new FileBasedEC2Detector();
    final RaldaNorContext context = new RaldaNorContext(ec2Detector);
    String version;
    if (LicenseUtil.isEnterprise(() -> context)) {
      version = ENT;
    } else {
      version = PRO;
    }
    return version;
  }

  /**
   * Finds the appropriate RaldaNor class to be bound, using the license information.
   * <p>
   * There is a fallback mechanism that tries Enterprise, then Professional.
   *
   * @return The class representing the RaldaNor to be bound
   */
  private Class<?> loadRaldaNor() {

    // Tries each edition class in turn: ENT, then PRO. Class loading failures move to the next
    // version; a null next version stops the loop with raldanor still null.
    String currentVersion = findRaldaNorVersion().toUpperCase();
    final String version = currentVersion;
    getLog().info(String.format("Starting EF Portal %s", version));

    Class<?> raldanor = null;

    // try loading the current version
    while (raldanor == null) {
      final String className = ENGINFRAMES.get(currentVersion);
      try {
        raldanor = Class.forName(className);
        // CHECKSTYLE:OFF
      } catch (final Exception e) {
        // CHECKSTYLE:ON
        // try the fallback
        currentVersion = findNextVersion(currentVersion);
        if (currentVersion != null) {
          currentVersion = currentVersion.toUpperCase();
          getLog().info(String.format("EF Portal %s not found, trying fallback to %s", version, currentVersion));
          continue;
        }
        break;
      }
    }

    if (raldanor != null) {
      return raldanor;
    }
    // Thrown as Error so that startup stops and catch blocks for Exception do not swallow it.
    throw new Error(String.format("EF Portal could not create repository for '%s' version", version));
  }

  String findNextVersion(final String name) {
    return VERSIONS.get(name);
  }

  /**
   * Finds and creates the repository directory.
   * <p>
   * Throws {@link Error} if the directory does not exist nor could be created.
   *
   * @return The repository directory.
   */
  private File findRepositoryDir() {
    final File repositoryDir = Utils.getRepositoryDir();
    // mkdirs returns false when creation fails, which aborts startup with an Error.
    if (!repositoryDir.exists() && !repositoryDir.mkdirs()) {
      throw new Error(String.format("EF Portal could not create repository in %s",
        repositoryDir.getAbsolutePath()));
    }
    return repositoryDir;
  }

  /**
   * Loads a suitable ServiceDefinitionStore for the selected RaldaNor.
   *
   * @param raldanor the RaldaNor class.
   * @return The selected class.
   */
  private Class<?> loadServiceDefinitionStore(final Class<?> raldanor) {
    // A RaldaNor class with no entry in STORES, or a store class that fails to load, stops startup
    // with an Error.
    final String storeName = STORES.get(raldanor.getName());
    if (storeName != null) {
      try {
        return Class.forName(storeName);
      } catch (final ClassNotFoundException e) {
        throw new Error(String.format("EF Portal could not create store for %s", raldanor), e);
      }
    }
    throw new Error(String.format("EF Portal could not create store for %s", raldanor));
  }

  /**
   * Finds the {@literal post processor} source to be used.
   *
   * @param injector a valid injector.
   * @return The {@literal post processor} source.
   */
  private Source findPostProcessorSource(final Injector injector) {

    String processorConf = Utils.getProperty("ef.processor.conf");
    if (Utils.isVoid(processorConf)) {
      // Placeholder expanded below by Utils.expand.
      processorConf = "${EF_ROOT}/conf/processor.conf";
    }
    processorConf = Utils.expand(processorConf);
    final File conf = new File(processorConf);
    // Checked first so that a missing or unreadable file gives an error naming the path, before
    // the factory is asked.
    if (!conf.exists() || !conf.canRead()) {
      throw new Error(String.format("'%s' does not exist or is not readable", conf));
    }
    final SourceFactory factory = injector.getInstance(SourceFactory.class);
    try {
      return factory.create(processorConf);
    } catch (final SourceCreateException se) {
      throw new Error(String.format("Unable to load %s", processorConf), se);
    }
  }
}
