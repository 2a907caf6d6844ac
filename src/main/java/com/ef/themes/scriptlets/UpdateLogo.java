/*
 * Copies a logo image into the themes data directory and records the logo version in an XML file.
 * run reads the logoVersion and logo properties, then calls updateLogo before updateLogoVersion.
 * Each failure is raised as an EFErrorException, so the success element is returned only when both
 * steps finish. updateLogo chooses the source image: with no logo given, it uses the plugin's
 * default and falls back to the theme's logo; otherwise it uses a file under the spooler
 * directory.
 */
package com.ef.themes.scriptlets;

import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateLogo extends AbstractThemesScriptlet {

    public UpdateLogo(ScriptletEnvironment raldanor) throws EFErrorException {
        super(raldanor);
    }

    public final Element run() throws EFErrorException {
        getLog().debug("Saving Portal Appearance settings.");
        String logoVersion = getRequiredProperty("logoVersion");
        String logo = getProperty("logo");

        this.updateLogo(logo, logoVersion);
        this.updateLogoVersion(logoVersion);

        getLog().debug("Portal Appearance settings updated correctly.");
        return new EFSuccess("Portal Appearance settings updated correctly.").toElement();
    }

    private void updateLogo(String logo, String logoVersion) throws EFErrorException {
        String logoPath;
        // The literal string "null" counts the same as a missing property, so a caller that sends
        // "null" gets the default logo.
        if (logo == null || "null".equals(logo)) {
            // default logo
            logoPath = String.format("%s/plugins/%s/WEBAPP/images/logo.%s.png",
                    getRequiredProperty("EF_ROOT"),
                    getPlugin(),
                    getPlugin());
            // If the plugin ships no logo.<plugin>.png, the theme's logo.ef.png is used instead.
            // That fallback path is not checked here, so a missing fallback shows up as an
            // IOException during the copy.
            if (!(new File(logoPath)).isFile()) {
                getLog().warn(String.format("No default logo %s found for the %s plugin. " +
                                "Using default EF Portal logo.",
                        logoPath, getPlugin()));
                logoPath = String.format("%s/plugins/themes/WEBAPP/%s/images/logo.ef.png",
                        getRequiredProperty("EF_ROOT"),
                        getRequiredProperty("EF_THEME"));
            }
        } else {
            // custom logo
            String spooler = getRequiredProperty("EF_SPOOLER");
            logoPath = String.format("%s/%s", spooler, logo);
            // Normalizing both paths resolves "." and "..". With spooler "/s" and logo "../x.png",
            // the path becomes "/x.png", which does not start with "/s" and is rejected.
            // Path.startsWith compares whole name elements, so "/s2/x.png" is rejected as well.
            Path spoolerDir = Paths.get(spooler).toAbsolutePath().normalize();
            if (!Paths.get(logoPath).toAbsolutePath().normalize().startsWith(spoolerDir)) {
                getLog().error(String.format("Logo file %s is outside the spooler directory", logoPath));
                throw new EFErrorException("Themes Error", "Error saving the new Logo file.");
            }
        }

        // The destination name is fixed, and REPLACE_EXISTING below overwrites whatever logo was
        // copied there before.
        String outputLogoPath = getThemesDataDir() + "/images/logo.png";
        try {
            File logoFile = new File(logoPath);
            File destFile = new File(outputLogoPath);
            // Copy file to the themes data directory
            Files.copy(logoFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLog().error(String.format("Error copying logo file from %s to %s", logoPath, outputLogoPath), e);
            throw new EFErrorException("Themes Error", "Error saving the new Logo file.");
        }

        getLog().debug("Logo updated correctly.");
    }

    private void updateLogoVersion(String logoVersion) throws EFErrorException {
        // When logoVersion is null, current.logo.xml is left untouched.
        if (logoVersion != null) {
            String currentLogoPath = getThemesDataDir() + "/conf/current.logo.xml";
            try {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

                // setFeature throws ParserConfigurationException if the parser does not support
                // this feature; the catch below reports that as a themes error.
                docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docFactory.setXIncludeAware(false);
                docFactory.setExpandEntityReferences(false);

                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                // root elements
                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("logo");
                doc.appendChild(rootElement);

                Element versionElem = doc.createElement("version");
                // The transformer escapes markup characters in the text. For example, version "3"
                // is written as <logo><version>3</version></logo>.
                versionElem.setTextContent(logoVersion);
                rootElement.appendChild(versionElem);

                // write the content into xml file
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);
                // The whole file is rewritten on each call; nothing from its previous content is
                // kept.
                StreamResult result = new StreamResult(new File(currentLogoPath));
                transformer.transform(source, result);

            } catch (ParserConfigurationException | TransformerException e) {
                String message = "Error updating " + currentLogoPath + " file.";
                getLog().error(message, e);
                throw new EFErrorException("Themes Error", message);
            }
            getLog().debug(currentLogoPath + " file updated correctly.");
        }
    }
}
