/*
 * Configures plugin logging by choosing a log configuration source for a plugin under the given or
 * default root. A plugin's own file is used when its conf directory holds one; otherwise the
 * server-wide file is used. The chosen source pairs a file under the configuration root with a
 * fallback file under the root.
 */
package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.DefaultRaldaNorLoggerManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogConfigureException;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FallbackFileSource;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;

import java.io.File;

class ScriptletLoggerManager extends DefaultRaldaNorLoggerManager {

    private static final Log LOG = LogFactory.getLog(ScriptletLoggerManager.class);

    ScriptletLoggerManager(final String pluginName, final String efRoot) throws LogConfigureException {
        super(findLogConfSource(pluginName, efRoot), efRoot, false);
    }

    ScriptletLoggerManager(final String pluginName) throws LogConfigureException {
        super(findLogConfSource(pluginName), Utils.getEfRoot(), false);
    }

    private static Source findLogConfSource(final String pluginName) {
        return findLogConfSource(pluginName, Utils.getEfRoot());
    }

    /**
     * For plugin "foo" with root/plugins/foo/conf/log.xconf present, primary is
     * confRoot/plugins/foo/log.xconf and fallback is that root file; otherwise primary is
     * confRoot/raldanor/log.server.xconf and fallback is root/conf/log.server.xconf.
     */
    private static Source findLogConfSource(final String pluginName, final String efroot) {

        final String pluginLogPathSuffix = "plugins" + File.separator + pluginName + File.separator + "conf" +
                File.separator + "log.xconf";
        final String confPluginLogPathSuffix = "plugins" + File.separator + pluginName + File.separator + "log.xconf";
        final String efLogPathSuffix = "conf" + File.separator + "log.server.xconf";
        final String confEfLogPathSuffix = "raldanor" + File.separator + "log.server.xconf";

        Source source = null;
        String logPathSuffix = null;
        String confLogPathSuffix = null;

        // A void plugin name skips the plugin lookup and goes straight to the server-wide files.
        if (!Utils.isVoid(pluginName) && new File(efroot, pluginLogPathSuffix).exists()) {
            logPathSuffix = pluginLogPathSuffix;
            confLogPathSuffix = confPluginLogPathSuffix;
            LOG.debug("Found log.xconf file for plugin: " + pluginName);
        }
        if (logPathSuffix == null) {
            logPathSuffix = efLogPathSuffix;
            confLogPathSuffix = confEfLogPathSuffix;
            LOG.debug("Using system log.server.xconf file for plugin: " + pluginName);
        }
        final File fallbackFile = new File(efroot, logPathSuffix);
        final File primaryFile = new File(Utils.getEfConfRoot(), confLogPathSuffix);
        try {
            source = new FallbackFileSource(primaryFile, fallbackFile);
        } catch (final SourceCreateException exc) {
            // The error is only logged, so null is returned and handed to the superclass
            // constructor as the source.
            LOG.error(String.format("Error loading plugin: %s log configuration file.", pluginName), exc);
        }
        return source;
    }
}
