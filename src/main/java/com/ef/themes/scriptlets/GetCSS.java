/*
 * Returns the plugin's custom.css as an EFSuccess element. Any read failure, including a missing
 * file, is logged and reported as an EFErrorException that names the path.
 */
package com.ef.themes.scriptlets;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.IOException;

import org.w3c.dom.Element;

public class GetCSS extends AbstractThemesScriptlet {

    public GetCSS(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }
    
    public final Element run() throws EFErrorException {
        try {
            return getFileContent(getCustomCSSFilePath());
        } catch (IOException e) {
            // The path is rebuilt here only for the message.
            String message = "Error reading " + getCustomCSSFilePath() + " file.";
            getLog().error(message, e);
            throw new EFErrorException("Themes Error", message);
        }
    }

}
