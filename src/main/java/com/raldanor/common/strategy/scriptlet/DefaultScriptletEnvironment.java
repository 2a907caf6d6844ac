/*
 * Implements the scriptlet environment mostly by delegation. Portal services such as licensing,
 * ACLs, spoolers, the scheduler, service definitions, sessions and performance are located through
 * Utils.locate on each call, and the request context supplies the current user and response
 * properties. Its own state is a logger manager, a mutable environment Properties used both for
 * expansion and for loaded configuration, a cache manager that backs the session map, and one
 * Configuration. Service calls and scheduling first convert payload values to string arrays, and
 * spooler lookups wrap repository spoolers as SpoolerDetails.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.AuthorizationChecks;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.cache.Cache;
import com.raldanor.cache.CacheManager;
import com.raldanor.cache.MapCache;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.SdfParsingException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.ConfigurationFiles;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.repository.DefaultSpoolerDetails;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.repository.SpoolerDetailsFactory;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Node;

/**
 * The scriptlet environment given to the scriptlets as the <code>raldanor</code> bean.
 */
class DefaultScriptletEnvironment implements ScriptletEnvironment {

    private final RaldaNorLoggerManager loggerManager;
    /**
     * Handed out as is by getEnvironment and changed in place by load, so expansions and property
     * reads made after a load see the merged values.
     */
    private final Properties environment;
    private final CacheManager cacheManager;
    private final Configuration configuration = new Configuration();

    DefaultScriptletEnvironment(final RaldaNorLoggerManager loggerManager, final Properties environment,
                                final CacheManager cacheManager) {
        this.loggerManager = loggerManager;
        this.environment = environment;
        this.cacheManager = cacheManager;
    }

    /**
     * Takes the user from the current context, so every method that calls this depends on a
     * context being available.
     */
    private static User currentUser() {
        return ContextUtils.getContext().getUser();
    }

    private static SpoolerRepository repository() {
        return Utils.locate(SpoolerRepository.class);
    }

    private static ServiceScheduler scheduler() {
        return Utils.locate(ServiceScheduler.class);
    }

    private static ServiceDefinitionStore store() {
        return Utils.locate(ServiceDefinitionStore.class);
    }

    /**
     * Builds a new list holding one SpoolerDetails per spooler, in the input order.
     */
    private static List<SpoolerDetails> toDetails(final List<Spooler> spoolers) {
        return spoolers.stream().map(SpoolerDetailsFactory::newSpoolerDetails).collect(Collectors.toList());
    }

    @Override
    public String expand(final String input) {
        return Utils.expand(input, environment);
    }

    @Override
    public Log getLog(final String name) {
        return loggerManager.getLog(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSessionMap() {
        // When the cache manager holds no cache yet, a MapCache is created and registered so that
        // later calls reuse the same cache.
        Cache cache = cacheManager.get();
        if (cache == null) {
            cache = new MapCache();
            cacheManager.set(cache);
        }
        Map<String, Object> map = (Map<String, Object>) cache.get(SESSION_MAP);
        // On first use the map is created and stored under SESSION_MAP. Because it is a
        // ConcurrentHashMap, it rejects null keys and values.
        if (map == null) {
            map = new ConcurrentHashMap<>();
            cache.add(SESSION_MAP, map);
        }
        return map;
    }

    @Override
    public Properties getEnvironment() {
        return environment;
    }

    @Override
    public Node getLicenseStatus() {
        return Utils.locate(LicenseManager.class).getStatus();
    }

    @Override
    public Node getAclStatus() {
        return Utils.locate(AuthorizationManager.class).getAclStatus();
    }

    @Override
    public Node execute(final String serviceType, final Map<String, ?> uncheckedPayload) {
        // Delegates with a null instance name.
        return execute(null, serviceType, uncheckedPayload);
    }

    @Override
    public Node execute(final String serviceType, final String instanceName, final Map<String, ?> uncheckedPayload) {
        // Payload values are converted with Utils.convertValuesToStringArray before the call, and
        // only the result node of the caller's response is returned.
        return ServiceCallerFactory.newCaller(serviceType, instanceName)
                .execute(Utils.convertValuesToStringArray(uncheckedPayload)).getResult();
    }

    @Override
    public Node executeAsUser(final String serviceType, final String euid, final String instanceName,
                              final Map<String, ?> uncheckedPayload) throws UnauthorizedOperationException {
        // The current user's execute-as-user check comes first. If it throws
        // UnauthorizedOperationException, that propagates and no caller is created for euid.
        AuthorizationChecks.checkExecuteAsUserAuthorization(currentUser());
        return ServiceCallerFactory.newCaller(euid, serviceType, instanceName)
                .execute(Utils.convertValuesToStringArray(uncheckedPayload)).getResult();
    }

    @Override
    public TriggerDetails schedule(final String serviceType, final Map<String, ?> payload, final Trigger trgDefinition) {
        // Delegates with a null trigger action.
        return schedule(null, serviceType, payload, trgDefinition);
    }

    @Override
    public TriggerDetails schedule(final String serviceType, final String triggerAction, final Map<String, ?> payload,
                                   final Trigger trgDefinition) {
        // Any exception from the scheduler, checked or unchecked, is rethrown as an
        // IllegalArgumentException carrying the same message and cause.
        try {
            return scheduler().schedule(serviceType, triggerAction, Utils.convertValuesToStringArray(payload),
                    currentUser(), trgDefinition);
        } catch (final Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public TriggerDetails getTrigger(final String serviceType, final String triggerIdentifier) {
        // Looks the trigger up as a non-shared trigger.
        return getTrigger(serviceType, triggerIdentifier, false);
    }

    @Override
    public TriggerDetails getTrigger(final String serviceType, final String triggerIdentifier,
                                     final boolean isSharedTrigger) {
        try {
            // The scheduler takes the identifier before the service type. Only authorization
            // failures are converted to IllegalArgumentException; runtime exceptions pass through
            // unchanged.
            return scheduler().getTrigger(triggerIdentifier, serviceType, isSharedTrigger);
        } catch (final UnauthorizedOperationException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public List<TriggerDetails> getTriggers() {
        return scheduler().getTriggers(ServiceScheduler.TriggerTypeFilter.BOTH);
    }

    @Override
    public SpoolerDetails getSpooler(final String spoolerName) {
        final Spooler spooler = repository().getSpooler(spoolerName);
        // A name the repository does not resolve gives null rather than an exception.
        return spooler == null ? null : SpoolerDetailsFactory.newSpoolerDetails(spooler);
    }

    @Override
    public List<SpoolerDetails> getSpoolers() {
        return toDetails(repository().getSpoolers(currentUser()));
    }

    @Override
    public List<SpoolerDetails> queryAllSpoolers(final Predicate<SpoolerDetails> predicate) {
        // This variant queries without a user, whereas getSpoolers and querySpoolers restrict
        // results to the current user. PredicateWrapper adapts the caller's predicate to the
        // repository query.
        return toDetails(repository().querySpoolers(new PredicateWrapper(predicate)));
    }

    @Override
    public List<SpoolerDetails> querySpoolers(final Predicate<SpoolerDetails> predicate) {
        return toDetails(repository().querySpoolers(currentUser(), new PredicateWrapper(predicate)));
    }

    @Override
    public List<SpoolerDetails> queryAllInteractiveSessionsSpoolers() {
        // Covers every user's spoolers, keeping those whose type is the session type.
        return queryAllSpoolers(this::isInteractiveSessionSpooler);
    }

    @Override
    public ServiceDetails getService(final String serviceType, final String instanceName) {
        final ServiceInfo info = store().getService(serviceType, instanceName);
        // An unknown type or instance gives null rather than an exception.
        return info == null ? null : new ServiceDetails(info);
    }

    @Override
    public List<ServiceDetails> getServices(final String serviceType) {
        return store().getServices(serviceType).stream().map(ServiceDetails::new).collect(Collectors.toList());
    }

    @Override
    public boolean checkSDF(final String fileName) {
        try {
            // The file name is expanded against the environment properties before parsing. Any
            // parse or runtime failure is logged as a warning under the scriptlet log and reported
            // as false, never thrown.
            store().parseSDF(Utils.expand(fileName, environment));
            return true;
        } catch (final SdfParsingException | RuntimeException e) {
            getLog("scriptlet").warn("invalid SDF (" + fileName + ")", e);
            return false;
        }
    }

    @Override
    public ResponseProperties getResponseProperties() {
        return ContextUtils.getContext().getResponseProperties();
    }

    @Override
    public SessionDetailsList getSessions() {
        return Utils.locate(RaldaNorSessionManager.class).getSessionList();
    }

    @Override
    public boolean invalidateSession(final String sessionId) {
        return Utils.locate(RaldaNorSessionManager.class).invalidate(sessionId);
    }

    @Override
    public Performance getPerformance() {
        return Utils.locate(Performance.class);
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void loadConf(final File fileToLoad, final LoadMode loadMode) throws FileNotFoundException, IOException {
        final Properties properties = new Properties();
        // The stream is closed even when loading fails. A missing file or a read error propagates
        // before merging, so the environment is left untouched.
        try (InputStream in = new FileInputStream(fileToLoad)) {
            properties.load(in);
        }
        load(properties, loadMode);
    }

    @Override
    public void loadPluginConf(final String pluginName, final LoadMode loadMode) {
        // Loads the plug-in's file named after it with the .efconf suffix, then merges it under
        // the same mode rules as loadConf.
        load(ConfigurationFiles.load(pluginName, pluginName + ".efconf"), loadMode);
    }

    /*
     * NONE keeps the values already in the environment, OVERWRITE replaces them
     */
    private void load(final Properties properties, final LoadMode loadMode) {
        // For example, with A=1 already present and a file holding A=2 and B=3, NONE gives A=1 and
        // B=3, while OVERWRITE gives A=2 and B=3. Any mode other than OVERWRITE keeps existing
        // keys.
        for (final String key : properties.stringPropertyNames()) {
            if (loadMode == LoadMode.OVERWRITE || !environment.containsKey(key)) {
                environment.setProperty(key, properties.getProperty(key));
            }
        }
    }

    @Override
    public boolean checkAuthorization(final String resource, final String user, final AclAction action,
                                      final AclPriority priority) {
        // The action and priority enums are passed by name, and the underlying check takes the
        // user before the resource.
        return AuthorizationChecks.checkAuthorization(user, resource, action.name(), priority.name());
    }

    @Override
    public Token createToken(final Properties dataMap) {
        return new Token(dataMap);
    }

    @Override
    public boolean isInteractiveSessionSpooler(final SpoolerDetails spooler) {
        // A null spooler, or one of any type other than TYPE_SESSION, gives false.
        return spooler != null && DefaultSpoolerDetails.TYPE_SESSION.equals(spooler.getType());
    }

    @Override
    public boolean isInteractiveSessionSpooler(final String serviceType) {
        // The service type is used as the spooler name, so a name with no spooler gives null from
        // getSpooler and therefore false.
        return isInteractiveSessionSpooler(getSpooler(serviceType));
    }
}
