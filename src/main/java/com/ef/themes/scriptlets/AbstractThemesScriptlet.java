/*
 * Base class for the theme scriptlets. The constructor reads the plugin name, and the getters
 * build each theme file path from required environment properties. The helpers read and write
 * those files, logging to the "themes" log. A subclass picks a path getter, then calls readFile or
 * getFileContent to return the content as an EFSuccess element, or writeFile to replace it.
 */
package com.ef.themes.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

public abstract class AbstractThemesScriptlet extends AbstractScriptlet {

    private final String plugin;

    protected String getPlugin() {
        return plugin;
    }

    public AbstractThemesScriptlet(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
        // The plugin property is read once, here, so a subclass cannot be built without it.
        plugin = getRequiredProperty("plugin");
    }

    protected final Log getLog() {
        return raldanor().getLog("themes");
    }

    /**
     * Per-plugin root for the CSS, JS and MOTD files below. For example, EF_DATA_ROOT=/data with
     * plugin=p gives /data/plugins/p/themes.
     */
    protected String getThemesDataDir() throws EFErrorException {
        return getRequiredProperty("EF_DATA_ROOT") + "/plugins/" + getPlugin() + "/themes";
    }

    /**
     * Unlike the data paths, this one ignores the plugin and is keyed by the active theme. For
     * example, EF_CONF_ROOT=/conf with EF_THEME=t gives /conf/plugins/themes/t/themes.xml.
     */
    protected String getThemesConfFilePath() throws EFErrorException {
        return String.format("%s/plugins/themes/%s/themes.xml", getRequiredProperty("EF_CONF_ROOT"), getRequiredProperty("EF_THEME"));
    }

    protected String getCustomCSSFilePath() throws EFErrorException {
        return getThemesDataDir() + "/css/custom.css";
    }

    protected String getCustomJsFilePath() throws EFErrorException {
        return getThemesDataDir() + "/js/custom.js";
    }

    protected String getMOTDFilePath() throws EFErrorException {
        return getThemesDataDir() + "/conf/motd.txt";
    }

    /**
     * The custom index lives under the data root. The default and live copies below both sit in
     * WEBAPP under EF_ROOT.
     */
    protected String getCustomIndexFilePath() throws EFErrorException {
        return getRequiredProperty("EF_DATA_ROOT") + "/index.html";
    }
    
    protected String getDefaultIndexFilePath() throws EFErrorException {
        return getRequiredProperty("EF_ROOT") + "/WEBAPP/index.default.html";
    }
    
    protected String getIndexFilePath() throws EFErrorException {
        return getRequiredProperty("EF_ROOT") + "/WEBAPP/index.html";
    }

    /**
     * Encodes with the platform default charset, and Files.write with no options creates or
     * truncates the target. Any IOException reaches the caller as an EFErrorException. The debug
     * log records the full content being written.
     */
    protected void writeFile(String filePath, String fileContent) throws EFErrorException {
        try {
            getLog().debug( String.format("Writing %s content: %s", filePath, fileContent) );
            Files.write(Paths.get(filePath), fileContent.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            getLog().error("Error writing " + filePath + " file.");
            throw new EFErrorException("Themes Error", "Error writing " + filePath + " file.");
        }
        getLog().debug(filePath + " file updated correctly.");
    }

    /**
     * Paths that do not exist, or that are directories, raise FileNotFoundException, which callers
     * can catch apart from other IOExceptions. Lines are rejoined with the system line separator,
     * so a trailing newline is dropped and line endings follow the platform.
     */
    protected String readFile(String filePath) throws FileNotFoundException, IOException {
        getLog().debug("Reading file content from " + filePath);
        File fileToRead = new File(filePath);
        if (fileToRead.exists() && fileToRead.isFile()) {
            String content = Files.readAllLines(Paths.get(fileToRead.toURI())).stream().collect(Collectors.joining(System.lineSeparator()));
            getLog().debug("File content is: " + content);
            return content;
        } else {
            getLog().warn("File not found: " + filePath);
            throw new FileNotFoundException("File " + filePath + " does not exist or has wrong permissions.");
        }
    }

    /**
     * Wraps the whole text of the file as the content of a success element.
     */
    protected Element getFileContent(String filePath) throws FileNotFoundException, IOException {
        return new EFSuccess(readFile(filePath)).toElement();
    }
}
