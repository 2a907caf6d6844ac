package com.raldanor.common.strategy.scriptlet;

import com.raldanor.common.io.DirectoryScanner;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for plugs-in based services
 */
final class ScriptletUtils {
    
    /** The lib classes path */
    static final String LIB_CLASSES = "lib" + File.separator + "classes";

    /** The JAR lib path */
    static final String LIB_JARS = "lib" + File.separator + "jars";

    /**
     * Private constructor. All methods are static
     */
    private ScriptletUtils() {
    }
    
    /**
     * Returns an URL array containing all JARs/classes required, including the actions repository
     * 
     * @param rootPath GRIDlet root path
     * @return an URL array
     */
    static URL[] getURLs(String rootPath) {
        // A void or non-directory path gives an empty array, never null.
        List<URL> urlList = new ArrayList<>();
        if (!Utils.isVoid(rootPath)) {
            File scriptDirectory = new File(rootPath);
            if (scriptDirectory.isDirectory()) {
                // JARs come before the classes directory, so their classes are found first.
                addJarURLs(urlList, scriptDirectory);
                addClassesURL(urlList, scriptDirectory);
            }
        }
        return urlList.toArray(new URL[0]);
    }

    /*
     * Add the URLs for the GRIDlet classes
     * 
     * @param urlList the URL list
     * @param scriptDirectory the GRIDlet path
     */
    private static void addClassesURL(List<URL> urlList, File scriptDirectory) {
        File classesDirectory = new File(scriptDirectory, ScriptletUtils.LIB_CLASSES);
        // The entry is added whenever the path exists; it is not checked to be a directory.
        if (classesDirectory.exists()) {
            try {
                urlList.add(classesDirectory.toURI().toURL());
            } catch (MalformedURLException e) {
                if (getLog().isWarnEnabled())
                    getLog().warn("couldn\'t add classes dir: " + classesDirectory, e);
            }
        }
    }

    /*
     * Add the URLs for the GRIDLet JARs
     * 
     * @param urlList the URL list
     * @param scriptDirectory the GRIDlet path
     */
    private static void addJarURLs(List<URL> urlList, File scriptDirectory) {
        File libDirectory = new File(scriptDirectory, LIB_JARS);
        if (libDirectory.exists()) {
            for (File f : getJarFiles(libDirectory)) {
                try {
                    urlList.add(f.toURI().toURL());
                } catch (MalformedURLException e) {
                    if (getLog().isWarnEnabled())
                        getLog().warn("couldn\'t add JAR: " + f, e);
                }
            }
        }
    }

    /*
     * Scan the JAR lib directory searching for JAR files
     * 
     * @param libDirectory the GRIDlet lib directory
     * @return the readable JAR files directly inside the lib directory
     */
    private static File[] getJarFiles(File libDirectory) {
        return createJarScanner(libDirectory).scan(libDirectory);
    }

    private static DirectoryScanner createJarScanner(File parent) {
        // Only files whose parent is the lib directory itself are accepted. Files in
        // subdirectories are left out whatever the scanner visits.
        return new DirectoryScanner(file -> parent.equals(file.getParentFile())
                && file.isFile() && file.canRead() && file.getName().endsWith(".jar"));
    }

    /**
     * Merge the URLs of the resources of two GRIDLets.
     * XXX: Remember, this method does not remove duplicates!
     * 
     * @param firstPath first gridlet path
     * @param secondPath second gridlet path
     * @return an URL array
     */
    static URL[] mergeURLs(String firstPath, String secondPath) {
        // The first path's URLs come first. Either path may be void; it then adds nothing.
        URL[] firstArray = ScriptletUtils.getURLs(firstPath);
        URL[] secondArray = ScriptletUtils.getURLs(secondPath);
        // For example, 2 URLs plus 3 URLs give an array of 5, with duplicates kept.
        URL[] finalArray = new URL[firstArray.length + secondArray.length];
        System.arraycopy(firstArray, 0, finalArray, 0, firstArray.length);
        System.arraycopy(secondArray, 0, finalArray, firstArray.length, secondArray.length);
        return finalArray;
    }

    /*
     * Utility method to get a good Log instance
     */
    private static Log getLog() {
        return LogFactory.getLog(ScriptletUtils.class);
    }

    /**
     * Assure that an execution language is returned
     * 
     * @param lang the requested language, may be void
     * @return a not null language ("java" when none is given)
     */
    static String getLanguage(String lang) {
        // A void language falls back to "java".
        if (Utils.isVoid(lang))
            return "java";
        return lang;
    }

}
