/*
 * Returns the live WEBAPP/index.html under EF_ROOT, wrapped in an EFSuccess element.
 */
package com.ef.themes.scriptlets;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;

public class GetIndexHtml extends AbstractThemesScriptlet {

    public GetIndexHtml(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        getLog().debug("Retrieving index.html content.");
        // Same path as getIndexFilePath in the base class, built inline.
        String filePath = getRequiredProperty("EF_ROOT") + "/WEBAPP/index.html";
        try {
            return getFileContent(filePath);
        } catch (FileNotFoundException e) {
            getLog().error("index.html not found: " + filePath);
            throw new EFErrorException("Themes Error", "index.html not found.");
        } catch (IOException e) {
            getLog().error("Error reading index.html: " + filePath, e);
            throw new EFErrorException("Themes Error", "Error reading index.html.");
        }
    }
}
