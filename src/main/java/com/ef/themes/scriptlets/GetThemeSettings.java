/*
 * Parses current.theme.xml from the plugin's themes data directory and returns its root element as
 * is, not wrapped in EFSuccess. The parser refuses DOCTYPE declarations and neither processes
 * XInclude nor expands entity references. Missing files, parse errors and parser setup errors are
 * all logged and rethrown as EFErrorException.
 */
package com.ef.themes.scriptlets;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class GetThemeSettings extends AbstractThemesScriptlet {

    public GetThemeSettings(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        final String xmlPath = getThemesDataDir() + "/conf/current.theme.xml";
        final Element ret;
        try {
            File xmlFile = new File(xmlPath);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // If the parser does not support this feature, setFeature throws
            // ParserConfigurationException, which the catch below turns into an EFErrorException.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                    true);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // A missing file surfaces here as an IOException and is handled by the same catch as a
            // parse error.
            Document doc = dBuilder.parse(xmlFile);
            // The returned element stays attached to the parsed document, so the caller receives
            // that document's live root node.
            ret = doc.getDocumentElement();
            if (ret == null) {
                getLog().error("Error: " + xmlPath + " file malformed.");
                throw new EFErrorException("Themes Error", xmlPath + " file malformed.");
            }
        } catch (SAXException | IOException | ParserConfigurationException e) {
            getLog().error("Error reading " + xmlPath + " file.", e);
            throw new EFErrorException("Themes Error", "Error reading " + xmlPath + " file.");
        }
        getLog().debug("Getting Portal Appearance Settings.");
        return ret;
    }
}
