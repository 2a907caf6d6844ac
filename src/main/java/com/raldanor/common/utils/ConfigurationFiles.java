package com.raldanor.common.utils;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Utilities to work with configuration files.
 */
public final class ConfigurationFiles
{

    /**
     * This enum describes the different types of path.
     */
    public enum Type
    {
        /**
         * To provide a full path for configuration files in the global configuration folder
         */
        GLOBAL("global"),
        /**
         * To provide a full path for configuration files inside the plugin folder
         */
        PLUGIN("plugin");

        private final String value;

        private Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final Log LOG = LogFactory.getLog(ConfigurationFiles.class);

    private ConfigurationFiles()
    {
        // No instantiation allowed
    }

    /**
     * Builds a path with the information
     *
     * @param type     Type of configuration file to load
     * @param plugin   Plugin name
     * @param filename Configuration file name
     * @return Configuration file path
     */
    public static Path buildPath(final Type type, final String plugin,
            final String filename) {

        // GLOBAL resolves under the configuration root, PLUGIN under the installation root. Either
        // returns null when its root is unset or empty.
        final String baseDir;
        if (type == Type.GLOBAL) {
            baseDir = Utils.getEfConfRoot();
        } else {
            baseDir = Utils.getEfRoot();
        }
        if (Utils.isVoid(baseDir)) {
            return null;
        }

        // Only in the global folder. Do not allow overwriting
        if ("raldanor.conf".equals(filename)) {
            // raldanor.conf resolves only under the global root, with no plugin folder. PLUGIN
            // gets null, so evaluateActualPath never finds a plugin copy.
            if (type == Type.GLOBAL) {
                return Paths.get(baseDir, filename);
            }
            return null;
        }

        // Only in the global folder. Do not allow overwriting
        if ("env".equals(filename)
            || "proxy.config.yaml".equals(filename)) {
            if (type == Type.GLOBAL) {
                // env and proxy.config.yaml go under <confroot>/<plugin>/ and exist only globally.
                return Paths.get(baseDir, plugin, filename);
            }
            return null;
        }

        // Base configuration files. Allow overwriting in PLUGIN type
        if ("server.conf".equals(filename)
            || "agent.conf".equals(filename)) {
            if (type == Type.PLUGIN) {
                return Paths.get(baseDir, "conf", filename);
            }
            return Paths.get(baseDir, "raldanor", filename);
        }

        // Plugin files. Allow overwriting in PLUGIN type
        if (type == Type.PLUGIN) {
            // With plugin "p" and file "a.properties", PLUGIN gives
            // <root>/plugins/p/conf/a.properties and GLOBAL gives
            // <confroot>/plugins/p/a.properties.
            return Paths.get(baseDir, "plugins", plugin, "conf", filename);
        }

        return Paths.get(baseDir, "plugins", plugin, filename);
    }

    /**
     * Evaluate the actual path for a provided configuration file. To do this, the method checks EF_CONFROOT first and EF_ROOT, otherwise
     *
     * @param plugin   Plugin name
     * @param filename Configuration file name
     * @return Configuration file path (could be null)
     */
    public static Path evaluateActualPath(final String plugin, final String filename) {
        // An existing global file takes precedence over the plugin file. The result is null when
        // neither exists.
        Path globalPath = ConfigurationFiles.buildPath(Type.GLOBAL, plugin, filename);
        if (null != globalPath && Files.exists(globalPath)) {
            return globalPath;
        }

        Path localPath = ConfigurationFiles.buildPath(Type.PLUGIN, plugin, filename);
        if (null != localPath && Files.exists(localPath)) {
            return localPath;
        }

        return null;
    }

    /**
     * This method load a property file first in EF_ROOT and after in EFCONF_FOLDER
     *
     * @param plugin   Plugin name
     * @param filename Configuration file name
     * @return Properties object belonging to the provided file
     */
    public static Properties load(final String plugin, final String filename) {
        final Properties properties = ConfigurationFiles.loadPropertiesFromFile(ConfigurationFiles.buildPluginPath(plugin, filename));
        // Global entries are applied after the plugin entries, so a key present in both takes the
        // global value. A missing file adds nothing, and the result is never null.
        properties.putAll(ConfigurationFiles.loadPropertiesFromFile(ConfigurationFiles.buildGlobalPath(plugin, filename)));
        return properties;
    }

    @VisibleForTesting
    static Path buildGlobalPath(final String plugin, final String filename) {
        // Unlike buildPath, no per-filename rules apply here.
        final String efConfRoot = Utils.getEfConfRoot();
        if (Utils.isVoid(efConfRoot)) {
            return null;
        }
        return Paths.get(efConfRoot, "plugins", plugin, filename);
    }

    @VisibleForTesting
    static Path buildPluginPath(final String plugin, final String filename) {
        final String efRoot = Utils.getEfRoot();
        if (Utils.isVoid(efRoot)) {
            return null;
        }
        return Paths.get(efRoot, "plugins", plugin, "conf", filename);
    }

    private static Properties loadPropertiesFromFile(final Path path) {
        final Properties properties = new Properties();
        // A null path, a missing file or a directory all produce empty properties.
        if (path == null || !Files.isRegularFile(path)) {
            return properties;
        }
        try (final InputStream inputStream = new FileInputStream(path.toFile())) {
            properties.load(inputStream);
        } catch (final IOException e) {
            // On a read error, any entries loaded before the failure are kept.
            LOG.warn(String.format("Unable to read configuration from %s.", path), e);
        }
        return properties;
    }
}
