package com.raldanor.common.strategy.scriptlet;

import com.raldanor.cache.CacheManager;
import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.service.Service;
import com.raldanor.common.strategy.AbstractServiceStrategy;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.ConsoleLoggerManager;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;
import com.raldanor.common.utils.xml.SessionValue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class used to implement the service execution using the scriptlet technology
 */
public class ScriptletStrategy extends AbstractServiceStrategy {
    
    /** Pool of URL Class loaders (where the key is the Gridlet root) */
    private final Map<String, URLClassLoader> loaders = new HashMap<>(13);
    
    /** Pools of logger managers (where the key is the Gridlet root) */
    private final Map<String, RaldaNorLoggerManager> loggerManagers = new HashMap<>(13);
    
    /** Pools of properties files sources (where the key is the Gridlet root) */
    private final Map<String, Source> propertySources;

    /** Pools of properties (where the key is the Gridlet root) */
    private final Map<String, Properties> propertiesMap;

    /** The cache manager (required by the ScriptletEnvironments) */
    private final CacheManager cacheManager;
    
    /** The source factory used for aggregated resources (i.e. properties files) */
    private final SourceFactory sourceFactory;
    
    /** The system plugins directory */
    private final File gridletRoot;

    /** The STDOUT production */
    private final ThreadLocalPrintStream stdout;

    /** The STDERR production */
    private final ThreadLocalPrintStream stderr;
    
    /**
     * Creates a ScriptletStrategy for an execution context
     * 
     * @param context The execution context
     * @param cacheManager The cache manager (required by the ScriptletEnvironments)
     * @param sourceFactory The source factory used for aggregated resources (i.e. properties files)
     */
    public ScriptletStrategy(String context, CacheManager cacheManager, SourceFactory sourceFactory) {
        // Null collaborators are rejected here so later cache and log lookups never need null
        // checks.
        super(context);
        if (cacheManager == null)
            throw new IllegalArgumentException("Null CacheManager");
        if (sourceFactory == null)
            throw new IllegalArgumentException("Null SourceFactory");
        this.cacheManager = cacheManager;
        this.sourceFactory = sourceFactory;
        propertySources = new HashMap<>(13);
        propertiesMap = new HashMap<>(13);
        // Resolved once per instance; every later plug-in path comparison uses this canonical
        // form.
        this.gridletRoot = findGridletRoot();
        
        /*
         * Replace the standard streams once with thread-local print streams,
         * shared by all the ScriptletRunners of this strategy.
         */
        stdout = new ThreadLocalPrintStream(System.out);
        // System.out and System.err are JVM-wide, so each new strategy wraps whatever streams are
        // current at that moment, including one installed by an earlier strategy.
        stderr = new ThreadLocalPrintStream(System.err);
        System.setOut(stdout);
        System.setErr(stderr);
    }
    
    private File findGridletRoot() {
        // The root is <efRoot>/plugins. The canonical form is preferred; if it cannot be resolved,
        // the absolute path is used instead.
        File root = new File(new File(efRoot()), "plugins");
        try {
            root = root.getCanonicalFile();
        } catch (IOException ignore) {
            root = root.getAbsoluteFile();
        }
        return root;
    }

    /* package */ String efRoot() {
        return Utils.getEfRoot();
    }
    
    @Override
    protected String getSuperUser() {
        return "root";
    }

    @Override
    protected Service doExecute(Service service, boolean isLocal) throws ServiceExecuteException {
        // Execution is refused before any runner, class loader or environment is built.
        if (isSuperUserRunningJVM())
            throw new ServiceExecuteException("This context can not be executed in super-user mode");
        ScriptletRunner runner = createScriptletRunner(service);
        Process process;
        // The label is the URI followed by action.id in parentheses, e.g. "svc(42)". A missing id
        // shows as "(null)" through string concatenation.
        process = runner.executeScriptlet(service.URI() + "(" + service.getProperty("action.id") + ")");
        return createService(service, process);
    }

    /**
     * Creates a new service to wrap the provided service and process
     * 
     * @param service the service
     * @param process the process
     * @return a new service
     */
    private Service createService(Service service, Process process) {
        ScriptletServiceWrapper wrapperService = new ScriptletServiceWrapper(service);
        wrapperService.update(process);
        return wrapperService;
    }

    /**
     * Creates a new fully configured ScriptletRunner
     * 
     * @param service the service on which this method will search the parameters
     * @return a new ScriptletRunner
     * @throws ServiceExecuteException in case of service execution error (i.e. can't create the URL class loader)
     */
    private ScriptletRunner createScriptletRunner(Service service) throws ServiceExecuteException {
        // Order matters below: EF_SPOOLER must be put into the service env before the environment
        // beans are built from service.getEnv().
        ScriptletRunner runner = new ScriptletRunner(getLog(), stdout, stderr);

        /*
         * Find GRIDlet path
         * 
         * Note: we always use the absolute path
         */
        String gridletRootPath = findGRIDletPath(service, gridletRoot);
        
        /*
         * Set the class loader to be used to run the code
         */
        try {
            runner.setClassLoader(findClassLoader(gridletRootPath));
        } catch (MalformedURLException mue) {
            throw new ServiceExecuteException("Unable to create EF Portal ClassLoader used to protect Scriptlet sandbox", mue); 
        }

        /*
         * Set the EF_SPOOLER, if needed 
         */
        if (service.getSpooler() != null) {
            String tmpDir = service.getSpooler().getWorkingDirectory().getAbsolutePath();
            // Backslashes become forward slashes, e.g. C:\spool\j1 becomes C:/spool/j1.
            tmpDir = tmpDir.replace('\\', '/');
            if (getLog().isDebugEnabled())
                getLog().debug("set scriptlet temp dir: " + tmpDir);
            service.setEnv("EF_SPOOLER", tmpDir);
        }

        /*
         * Set the language
         */
        String language = ScriptletUtils.getLanguage(service.getProperty("COMMAND_TYPE"));
        if (getLog().isDebugEnabled())
            getLog().debug("set scriptlet language: " + language);
        runner.setLanguage(language);

        /*
         * Set the src file
         */
        String src = service.getProperty("action.src"); // e.g. projects/actions/onBooks/sr/my.srx
        if (!Utils.isVoid(src)) {
            src = Utils.expand(src);
            if (getLog().isDebugEnabled())
                getLog().debug("set scriptlet src: " + src);
            runner.setSrc(new File(src));
        } else {
            if (getLog().isDebugEnabled())
                getLog().debug("no action src found");
        }

        /*
         * Set the text
         */
        String text = service.getProperty("COMMAND");
        // The literal "command" counts as no text, the same as a void value.
        if (Utils.isVoid(text) || "command".equals(text)) {
            if (getLog().isDebugEnabled())
                getLog().debug("no action text found");
        } else {
            runner.addText(text);
            if (getLog().isDebugEnabled())
                getLog().debug("set scriptlet text");
        }

        /*
         * Set the beans accessible from the execution context (i.e. Scriptlet)
         */
        Properties environment = createScriptletEnvironment(findProperties(gridletRootPath));
        environment.putAll(service.getEnv());
        if (service.getUser() != null)
            environment.putAll(toProperties(service.getUser().getSessionSettings()));
        runner.addBeans(environment);
        // The environment handed in is the fully merged one built just above.
        runner.addBean("raldanor", findScriptEnvironment(gridletRootPath, environment));

        return runner;
    }

    private Properties createScriptletEnvironment(Properties env) {
        Properties properties = new Properties();
        
        for (String key : env.stringPropertyNames()) {
            if (Utils.isValidPropertyName(key)) {
                properties.setProperty(key, env.getProperty(key));
            } else {
                getLog().warn(String.format("property: %s has been discarded since it is not valid for the environment", key));
            }
        }
        
        return properties;
    }

    /**
     * Converts a map of session values to Java properties 
     * 
     * @param sessionSettings the session settings
     * @return a new Java Properties object
     */
    private Properties toProperties(Map<String, SessionValue> sessionSettings) {
        Properties properties = new Properties();
        sessionSettings.forEach((key, value) -> properties.setProperty(key, value.toString()));
        return properties;
    }

    /**
     * Returns a new scriptlet environment for a GRIDlet
     */
    private ScriptletEnvironment findScriptEnvironment(String gridletRootPath, Properties environment) {
        return new DefaultScriptletEnvironment(findLoggerManager(gridletRootPath), environment, cacheManager);
    }
    
    /**
     * Method invoked in a synchronized way in order to find the logger manager for a given GRIDlet
     * 
     * @param gridletRootPath the path to the GRIDlet root
     * @return a logger manager 
     */
    private RaldaNorLoggerManager findLoggerManager(String gridletRootPath) {
        RaldaNorLoggerManager manager;
        // The lookup and the creation share one lock, so each path gets at most one manager.
        synchronized (loggerManagers) {
            manager = loggerManagers.get(gridletRootPath);
            if (manager == null) {
                // XXX no cache available, we compute a new logger manager
                try {
                    String plugin = findPlugin(gridletRootPath);
                    manager = createScriptletLoggerManager(plugin);
                } catch (LogConfigureException lce) {
                    getLog().warn("couldn't load log configuration for plug-in: " + gridletRootPath, lce);
                    // The console fallback is cached like a normal manager, so the log
                    // configuration is not read again for this path while this strategy lives.
                    manager = new ConsoleLoggerManager(ConsoleLoggerManager.DEBUG);
                }
                loggerManagers.put(gridletRootPath, manager);
                if (getLog().isDebugEnabled())
                    getLog().debug("new scriptlet logger manager for path: " + gridletRootPath);
            } else {
                // XXX logger manager in cache
                if (getLog().isDebugEnabled())
                    getLog().debug("cache hit for scriptlet logger manager from path: " + gridletRootPath);
            }
        }
        return manager;
    }

    /*
     * Create a new ScriptletLoggerManager
     */
    /* package */ ScriptletLoggerManager createScriptletLoggerManager(String plugin) throws LogConfigureException {
        return new ScriptletLoggerManager(plugin);
    }

    private String findPlugin(String gridletRootPath) {
        String plugin = "";
        String path = gridletRoot.getAbsolutePath();
        // The length check keeps the substring inside bounds when the path equals the root
        // exactly; any other path gives an empty plug-in name.
        if (gridletRootPath.startsWith(path) && gridletRootPath.length() > path.length()) {
            // plugin path like: <GRIDLET_ROOT>/MyPlugin
            // plugin should be: MyPlugin
            getLog().debug("gridletRootPath: " + gridletRootPath);
            getLog().debug("gridletRoot: " + gridletRoot);
            plugin = gridletRootPath.substring(path.length() + 1);
        } else {
            // The GRIDlet seems to be outside the EF GRIDlet root, we
            // cannot easily extract the plugin name, `plugin` variable
            // will keep its default value
            if (getLog().isDebugEnabled())
                getLog().debug(String.format("couldn\'t find plugin for: %S using GRIDLET_ROOT: %s", gridletRootPath, gridletRoot));
        }
        return plugin;
    }

    /**
     * Returns a classloader, using the instance cache or creating a new one 
     * 
     * @param gridletRootPath gridlet root path
     * @return an URL ClassLoader
     * @throws MalformedURLException if a library URL can't be built
     */
    protected URLClassLoader findClassLoader(String gridletRootPath) throws MalformedURLException {
        // The flag is read on every call, from properties that reload when their source changes.
        boolean isDynamicClassLoading = isDynamicClassLoading(gridletRootPath);
        getLog().debug(String.format("isDynamicClassLoading: %b for path: %s", isDynamicClassLoading, gridletRootPath));
        URLClassLoader loader;
        if (isDynamicClassLoading) {
            // In dynamic mode a new loader is built on every call and never cached.
            loader = findCommonClassLoader(gridletRootPath, new URLClassLoader(getURLs(gridletRootPath), findCurrentClassLoader()));
        } else {
            // Otherwise one loader per path is built under the lock and kept for the life of this
            // strategy.
            synchronized (loaders) {
                loader = loaders.get(gridletRootPath);
                if (loader == null) {
                    // XXX no cache available, we compute a new class loader
    
                    loader = findCommonClassLoader(gridletRootPath, new URLClassLoader(getURLs(gridletRootPath), findCurrentClassLoader()));
                    loaders.put(gridletRootPath, loader);
                    if (getLog().isDebugEnabled())
                        getLog().debug("new scriptlet loader for path: " + gridletRootPath);
                } else {
                    // XXX the class loader is in the cache
                    if (getLog().isDebugEnabled())
                        getLog().debug("cache hit for scriptlet loader from path: " + gridletRootPath);
                }
            }
        }
        return loader;
    }

    private boolean isDynamicClassLoading(String gridletRootPath) {
        Properties properties = findProperties(gridletRootPath);
        return Boolean.parseBoolean(properties.getProperty("ef.dynamic.class.loading"));
    }

    /**
     * A single lock guards both maps, so a source and its parsed properties never get out of step.
     */
    private Properties findProperties(String gridletRootPath) {
        // XXX synchronized on the sources, guarding both sources and properties
        synchronized (propertySources) {
            Source source = propertySources.get(gridletRootPath);
            if (source == null) {
                source = createSource(gridletRootPath);
                // With no source file, an empty Properties is returned and nothing is cached, so
                // creation is tried again on the next call.
                if (source == null) {
                    return new Properties();
                } 
                propertySources.put(gridletRootPath, source);
            }
            
            Properties properties = propertiesMap.get(gridletRootPath);
            // Parsed again only on first use or after the source reports a change.
            if (source.wasModified() || properties == null) {
                properties = new Properties();
                try (InputStream inputStream = source.getInputStream()) {
                    properties.load(inputStream);
                    propertiesMap.put(gridletRootPath, properties);
                } catch (IOException ioe) {
                    getLog().warn(String.format("unable to load plug-in: %s configuration", gridletRootPath), ioe);
                }
            }
            return properties;
        }
    }

    private Source createSource(String gridletRootPath) {
        try {
            // Resolves to <gridletRootPath>/conf/properties.conf.
            return sourceFactory.create(gridletRootPath + File.separator + "conf" + File.separator + "properties.conf");
        } catch (SourceCreateException e) {
            return null;
        }
    }
    
    /**
     * Returns an URL array containing all JARs/classes required, including the actions repository
     * 
     * @param gridletRootPath gridlet root
     * @return an URL array
     */
    protected URL[] getURLs(String gridletRootPath) {
        List<URL> urlList = new ArrayList<>();
        
        File scriptDirectory = new File(gridletRootPath);
        // If the root is not a directory, an empty array is returned, leaving the loader with only
        // its parent.
        if (!scriptDirectory.isDirectory())
        	return urlList.toArray(new URL[0]);

        // JARs are listed before lib/classes, so a class found in a JAR is chosen over a
        // same-named one in the classes directory.
        File libDirectory = new File(scriptDirectory, "lib/jars");
        if (libDirectory.exists() && libDirectory.isDirectory()) {
            DirectoryScanner dirScanner = new DirectoryScanner(file -> file.isFile()
                    && file.canRead() && file.getName().endsWith(".jar"));

            for (File f : dirScanner.scan(libDirectory)) {
                try {
                    URL url = f.toURI().toURL();
                    urlList.add(url);
                    if (getLog().isDebugEnabled())
                        getLog().debug("added JAR: " + url);
                } catch (MalformedURLException e) {
                    if (getLog().isWarnEnabled())
                        getLog().warn("couldn\'t add JAR: " + f, e);
                }
            }
        }

        File classesDirectory = new File(scriptDirectory, "lib/classes");
        if (classesDirectory.exists() && classesDirectory.isDirectory()) {
            try {
                URL url = classesDirectory.toURI().toURL();
                urlList.add(url);
                if (getLog().isDebugEnabled())
                    getLog().debug("added classes dir: " + url);
            } catch (MalformedURLException e) {
                if (getLog().isWarnEnabled())
                    getLog().warn("couldn\'t add classes dir: " + classesDirectory, e);
            }
        }
        
        return urlList.toArray(new URL[0]);
    }

    /**
     * Finds the GRIDlet path of a service
     * 
     * @param service the service
     * @param gridletROOT the GridLet ROOT
     * @return the GRIDlet path
     */
    protected String findGRIDletPath(Service service, File gridletROOT) {
        File f = gridletROOT;
        // Precedence: EF_PLUGIN_PATH, then the first segment of action.src under the root, then
        // the root itself.
        String path = service.getProperty("EF_PLUGIN_PATH"); // e.g. <GRIDLET_ROOT>/CORE/
        if (!Utils.isVoid(path)) {
            path = Utils.expand(path);
            if (getLog().isDebugEnabled())
                getLog().debug("found plug-in path: " + path);
            f = new File(path);
        } else {
            String src = service.getProperty("action.src"); // e.g. <GRIDLET_ROOT>/CORE/conf/site/actionA.ini
            if (!Utils.isVoid(src)) {
                src = Utils.expand(src);
                if (getLog().isDebugEnabled())
                    getLog().debug("found action src: " + src);
                if (src.startsWith(f.getAbsolutePath())) {
                    // reduce start to the plugins relative path
                    src = src.substring(f.getAbsolutePath().length());
                    if (src.startsWith(File.separator))
                        src = src.substring(1);
                    // now, if more than a path separator is present...strip it! (should be "CORE" or "CORE/conf"!)
                    int index = src.indexOf(File.separator);
                    if (index >= 0)
                        src = src.substring(0, index);
                }
                if (getLog().isDebugEnabled())
                    getLog().debug("converted action src to: " + src);
                f = new File(gridletROOT, src);
            }
        }
        if (getLog().isDebugEnabled())
            getLog().debug("using plugin path: " + f);
        return  f.getAbsolutePath();
    }

    protected URLClassLoader findCommonClassLoader(String path, ClassLoader loader) {
        // The URLClassLoader holding the plug-in URLs becomes the parent of the returned loader.
        return new ScriptletClassLoader(loader, efRoot(), path);
    }
        
    /**
     * Reads the current ClassLoader using a Thread context, or if null, the ClassLoader
     * that load ScriptletStrategy (the current class).
     * 
     * @return Returns the current ClassLoader
     */
    protected ClassLoader findCurrentClassLoader() {
        // The thread context loader is preferred; this class's own loader is used only when the
        // context loader is null.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
            loader = this.getClass().getClassLoader();
        return loader;
    }

    @Override
    public String toString() {
        return "ScriptletStrategy";
    }

}
