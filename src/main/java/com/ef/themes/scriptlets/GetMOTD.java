/*
 * Returns the plugin's message-of-the-day text as an EFSuccess element. A missing file is not an
 * error here.
 */
package com.ef.themes.scriptlets;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Element;

public class GetMOTD extends AbstractThemesScriptlet {

    public GetMOTD(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        try {
            return getFileContent(getMOTDFilePath());
        } catch (FileNotFoundException e) {
            getLog().warn(String.format("MOTD file not found: %s. Returning empty string.", getMOTDFilePath()));
            return new EFSuccess("").toElement();
        } catch (IOException e) {
            String message = "Error reading " + getMOTDFilePath() + " file.";
            getLog().error(message, e);
            throw new EFErrorException("Themes Error", message);
        }
    }
}
