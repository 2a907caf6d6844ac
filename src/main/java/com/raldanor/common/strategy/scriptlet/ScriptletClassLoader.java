package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.User;
import com.raldanor.common.license.DefaultRaldaNorSessionManager;
import com.raldanor.common.license.SessionDetails;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.ConfigurationFiles;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.TTL;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.NodeListWrapper;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.InvalidTriggerExcepion;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerBuilder;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.authorization.eftoken.Token;
import com.raldanor.server.services.AgentInfoImpl;
import com.raldanor.server.spoolers.SpoolerGuest;
import com.raldanor.server.spoolers.SpoolerImpl;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The specific ClassLoader to be used by the scriptlet Process Execution
 * Strategy.
 * <p>Basically this class define an enclosed environment for plug-in classes
 * loading, so that RaldaNor system classes can not be loaded from plug-in code,
 * except for the explicitly allowed classes and packages.
 */
class ScriptletClassLoader extends URLClassLoader {

    //Specific RaldaNor classes and packages that are allowed to be loaded by plugins

    private static final Set<String> EF_ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            ScriptletEnvironment.class.getName(),
            ScriptletEnvironment.AclAction.class.getName(),
            ScriptletEnvironment.AclPriority.class.getName(),
            ScriptletEnvironment.LoadMode.class.getName(),
            Log.class.getName(),
            TriggerBuilder.class.getName(),
            TriggerBuilder.OnDuplicateBehavior.class.getName(),
            TriggerBuilder.TimeUnit.class.getName(),
            TriggerDetails.class.getName(),
            Trigger.class.getName(),
            InvalidTriggerExcepion.class.getName(),
            UnauthorizedOperationException.class.getName(),
            SpoolerDetails.class.getName(),
            ServiceDetails.class.getName(),
            InvalidQueryException.class.getName(),
            ResponseProperties.class.getName(),
            EFErrorException.class.getName(),
            SpoolerImpl.class.getName(),
            AgentInfoImpl.class.getName(),
            SpoolerGuest.class.getName(),
            Spooler.Metadata.class.getName(),
            User.class.getName(),
            User.Mapping.class.getName(),
            SessionValue.class.getName(),
            NodeListWrapper.class.getName(),
            NodeListWrapper.ArrayListNodeList.class.getName(),
            SpoolerImpl.AgentInfoWrapper.class.getName(),
            SessionDetails.class.getName(),
            SessionDetailsList.class.getName(),
            DefaultRaldaNorSessionManager.InvalidateSessionTask.class.getName(),
            //Performance classes
            Performance.class.getName(),
            ServerInfo.class.getName(),
            ServerInfo.Status.class.getName(),
            //Configuration
            Configuration.class.getName(),
            Configuration.Setting.class.getName(),
            MissingConfigurationException.class.getName(),
            //POJO
            TTL.class.getName(),
            Token.class.getName(),
            ConfigurationFiles.class.getName(),
            ConfigurationFiles.Type.class.getName()
    ));

    /**
     * Matched by plain string prefix with no trailing dot. So "com.raldanor.util" also admits
     * packages such as "com.raldanor.utils".
     */
    private static final Set<String> EF_ALLOWED_PACKAGES = new HashSet<>(Arrays.asList(
            "com.raldanor.demo",
            "com.raldanor.plugin",
            "com.raldanor.storage.mybatis",
            "com.raldanor.util"
    ));

    /**
     * Constructs an enclosed plug-in class loader.
     *
     * @param parent the parent class loader
     * @param rootPath the root path to search classes and resources in
     * @param gridletPath the gridlet path to search classes and resources in
     */
    ScriptletClassLoader(final ClassLoader parent, final String rootPath, final String gridletPath) {
        // Searches the merged root and gridlet URLs. The parent is consulted only after the system
        // loader and these URLs.
        super(ScriptletUtils.mergeURLs(rootPath, gridletPath), parent);
    }

    /**
     * Checks if the given class is an RaldaNor system class that plug-in code must not load.
     *
     * @param name the class to be loaded
     *
     * @return true if the class is an RaldaNor class that is neither an allowed class nor in an allowed package
     */
    private static boolean isRaldaNorClass(final String name) {
        // A name is blocked only if all three hold: it is not an exact allowed name, it is under
        // no allowed package, and it starts with "com.raldanor.". Names outside that namespace are
        // never blocked. Exact names use the binary form, so a nested class such as "Outer$Inner"
        // must be listed on its own.
        boolean isRaldaNorCLass = !EF_ALLOWED_CLASSES.contains(name);
        if (isRaldaNorCLass) {
            isRaldaNorCLass = isRestrictedPackage(name);
            if (isRaldaNorCLass) {
                isRaldaNorCLass = name.startsWith("com.raldanor.");
            }
        }
        return isRaldaNorCLass;
    }

    /**
     * Checks if the given class is outside every allowed package.
     *
     * @return true if the class name does not start with any allowed package name
     */
    private static boolean isRestrictedPackage(final String name) {
        for (final String packageName : EF_ALLOWED_PACKAGES) {
            if (name.startsWith(packageName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {

        //Reject EF System classes
        if (isRaldaNorClass(name)) {
            // The check runs before the lock and the cache lookup, so a blocked name is refused
            // even if it was loaded earlier.
            throw new ClassNotFoundException(String.format("EF Portal system class: %s can not be loaded from plug-in code", name));
        }

        //Lock the class name in class loading context
        synchronized (getClassLoadingLock(name)) {

            // A class this loader has already loaded is returned without searching again.
            Class<?> loadClass = findLoadedClass(name);

            if (loadClass == null) {

                //Try first with system class loader
                try {
                    // Search order is the system loader, then this loader's own URLs, then the
                    // parent. A class on the system class path therefore wins over a plugin jar
                    // with the same name, and plugin jars win over the parent.
                    loadClass = loadClassFromSystem(name);
                    if (getLog().isDebugEnabled()) {
                        getLog().debug(String.format("Class: %s found in system classloader", name));
                    }
                } catch (final ClassNotFoundException e) {
                    //Try with local class loader
                    try {
                        loadClass = loadClassFromLocal(name);
                        if (getLog().isDebugEnabled()) {
                            getLog().debug(String.format("Class: %s found in local classloader", name));
                        }
                    } catch (final ClassNotFoundException cnfe) {
                        //Try with parent loader
                        loadClass = loadClassFromParent(name, resolve);
                        if (getLog().isDebugEnabled()) {
                            getLog().debug(String.format("Class: %s found in parent classloader", name), cnfe);
                        }
                    }
                }

                if (getLog().isDebugEnabled()) {
                    // loadClass is never null here: every path that finds nothing has already
                    // thrown.
                    getLog().debug(String.format("Class: %s from ClassLoader: %s", loadClass.getName(), loadClass.getClassLoader()));
                }
            } else if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Class: %s found in cache", name));
            }

            return loadClass;
        }
    }

    private Class<?> loadClassFromParent(final String name, final boolean resolve)
            throws ClassNotFoundException {
        return super.loadClass(name, resolve);
    }

    private Class<?> loadClassFromLocal(final String name)
            throws ClassNotFoundException {
        return findClass(name);
    }

    private Class<?> loadClassFromSystem(final String name)
            throws ClassNotFoundException {
        final ClassLoader cl = getSystemClassLoader();
        // Thrown so that the caller falls through to the local lookup, as if the class were not
        // found.
        if (cl == null) {
            getLog().error("System ClassLoader is null");
            throw new ClassNotFoundException();
        }
        return cl.loadClass(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource(final String name) {

        // Try first with the system class loader
        URL resURL = getResourceFromSystem(name);
        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Resource: %s found in system classloader: %b", name, resURL != null));
        }

        // A null result means not found. Each later source is asked only when the earlier ones
        // returned null, in the same order used for classes.
        if (resURL == null) {
            // Try with local classloader
            resURL = getResourceFromLocal(name);
            if (getLog().isDebugEnabled()) {
                getLog().debug(String.format("Resource: %s found in local classloader: %b", name, resURL != null));
            }

            if (resURL == null) {
                // Try with parent classloader
                resURL = getResourceFromParent(name);
                if (getLog().isDebugEnabled()) {
                    getLog().debug(String.format("Resource: %s found in parent classloader: %b", name, resURL != null));
                }
            }
        }

        return resURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<URL> getResources(final String name) throws IOException {
        // Results from the system loader, the local URLs and the parent are joined in that order.
        // A URL reachable through more than one of them appears more than once.
        final List<URL> urlList = new ArrayList<>(Collections.list(getSystemClassLoader().getResources(name)));
        urlList.addAll(Collections.list(findResources(name)));
        urlList.addAll(Collections.list(getParent().getResources(name)));

        if (getLog().isDebugEnabled()) {
            getLog().debug(String.format("Resource: %s searched in URL list:\n%S", name, urlList));
        }
        return Collections.enumeration(urlList);
    }

    private URL getResourceFromParent(final String name) {
        return getParent().getResource(name);
    }

    private URL getResourceFromLocal(final String name) {
        return findResource(name);
    }

    /**
     * A missing system loader counts as "not found", so lookup goes on to the local URLs.
     */
    private URL getResourceFromSystem(final String name) {
        final ClassLoader cl = getSystemClassLoader();
        if (cl == null) {
            getLog().warn("System ClassLoader is null");
            return null;
        }
        return cl.getResource(name);
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
