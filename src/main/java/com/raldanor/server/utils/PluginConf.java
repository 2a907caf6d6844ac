/*
 * Builds a plugin's configuration by loading every .efconf file from two folders into one
 * Properties object. The static conf folder under the plugin install root is read first, then the
 * plugin's folder under the configuration root. Within each folder, files are read in
 * case-insensitive name order, so a.efconf comes before B.efconf. Later loads overwrite earlier
 * keys, so dynamic files override static ones, and later names override earlier ones.
 */
package com.raldanor.server.utils;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Utility class for extracting Plugin configuration files
 */
public class PluginConf {

    private final String pluginName;

    public PluginConf(String pluginName) {
	super();
	this.pluginName = pluginName;
    }

    public Properties getProperties() {
	return getProperties(pluginName);
    }

    private static Properties getProperties(final String pluginName) {
	final FileFilter fileFilter = new SuffixFileFilter(".efconf");

	// static configuration
	List<File> staticConfFiles = filterFiles(
		fileFilter,
		new File(Utils.getEfRoot() + "/plugins/" + pluginName, "conf"));

	// dynamic configuration
	List<File> confFiles = filterFiles(fileFilter, new File(
		Utils.getEfConfRoot() + "/plugins", pluginName));

	List<File> efconfFiles = new ArrayList<File>();
	efconfFiles.addAll(staticConfFiles);
	efconfFiles.addAll(confFiles);

	Properties properties = new Properties();
	for (File confFile : efconfFiles) {
	    // A file that fails to load is logged and skipped, so one bad file does not stop the rest
	    // from loading.
	    try (FileInputStream inStream = new FileInputStream(confFile)) {
		properties.load(inStream);
	    } catch (IOException e) {
	    	getStaticLog().error("Unable to load (" + confFile.getAbsolutePath() + ").", e);
	    }

	}

	return properties;
    }

	private static Log getStaticLog() {
		return LogFactory.getLog(PluginConf.class);
	}

    private static List<File> filterFiles(final FileFilter fileFilter, File dir) {
	File[] listFiles = dir.listFiles(fileFilter);

	final List<File> efConfFiles;
	// listFiles returns null when the folder is missing or unreadable, and that case yields an
	// empty list instead of an error.
	if (listFiles != null) {

	    efConfFiles = Arrays.asList(listFiles);
	    Collections.sort(efConfFiles,
		    NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
	} else {
	    efConfFiles = Collections.emptyList();
	}
	return efConfFiles;
    }
}
