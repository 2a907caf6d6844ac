/*
 * Builds a URL class loader over plugin license JARs. At construction it lists each subdirectory
 * of the plugins folder under the root returned by Utils.getEfRoot, and for each one that has a
 * license subdirectory it adds every readable .jar file directly inside it. The parent is the
 * thread's context class loader, or this class's own loader when none is set. URLs are gathered
 * only once, so JARs added later are not seen by this instance.
 */
package com.raldanor.common.license;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple class loader which loads plugins license classes and resources.<br><br>
 * For each directory found under <code>plugins</code> adds the readable JARs
 * directly stored in its <code>license</code> subdirectory to the class path.
 *
 */
public class PluginLicensedComponentClassLoader
        extends URLClassLoader {
    public PluginLicensedComponentClassLoader() {
        // pluginURLs is evaluated before the superclass constructor runs, which is why it and its
        // helpers are static.
        super(pluginURLs(), findCurrentClassLoader());
    }

    private static ClassLoader findCurrentClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (loader == null) {
            loader = PluginLicensedComponentClassLoader.class.getClassLoader();
        }

        return loader;
    }

    private static URL[] pluginURLs() {
        FileFilter directoryFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        List<URL> urlList = new ArrayList<URL>();

        for (File pluginDir : new File(Utils.getEfRoot(), "plugins").listFiles(directoryFilter)) {
            addPluginURLs(urlList, pluginDir);
        }

        return urlList.toArray(new URL[urlList.size()]);
    }

    private static void addPluginURLs(List<URL> urlList, File pluginDir) {
        File licenseDirectory = new File(pluginDir, "license");

        if (licenseDirectory.exists() && licenseDirectory.isDirectory()) {
            for (File f : getJarFiles(licenseDirectory)) {
                try {
                    urlList.add(f.toURI().toURL());
                } catch (MalformedURLException mfue) {
                    // A JAR whose path cannot become a URL is logged and skipped, without failing
                    // the rest of the loader.
                    if (getLog().isWarnEnabled()) {
                        getLog().warn("couldn't add JAR (" + f + ")", mfue);
                    }
                }
            }
        }
    }

    private static File[] getJarFiles(File libDirectory) {
        return createJarScanner(libDirectory).scan(libDirectory);
    }

    private static DirectoryScanner createJarScanner(final File parent) {
        return new DirectoryScanner(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The parent check limits matches to files directly in the license directory, not
                // in nested folders.
                return parent.equals(file.getParentFile())
                        && file.isFile()
                        && file.canRead()
                        && file.getName().endsWith(".jar");
            }
        });
    }

    /**
     * The logger is looked up on every call rather than cached in a field.
     */
    private static Log getLog() {
        return LogFactory.getLog(PluginLicensedComponentClassLoader.class);
    }
}
