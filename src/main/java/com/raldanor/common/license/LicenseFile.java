package com.raldanor.common.license;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A license file ({@code *.ef}): license groups holding licenses, each license
 * attribute being a license property.
 * <pre>
 * &lt;license-file&gt;
 *   &lt;license-group product="RaldaNor PRO" release="2026.1" format="2.0"&gt;
 *     &lt;license component="EF Base" vendor="RaldaNor" type="FULL" units="10" units-per-user="1" expiration="2026-12-31"
 *              ip="*" licensee="..." signature="..."/&gt;
 *   &lt;/license-group&gt;
 * &lt;/license-file&gt;
 * </pre>
 */
public class LicenseFile {
    private final File file;
    private final long lastModified;
    private final List<LicenseGroup> licenseGroups = new ArrayList<>();
    private final List<License> licenses = new ArrayList<>();

    /**
     * The absolute path and the modification time are taken at load, and wasModified compares
     * against this snapshot. A file that does not exist gives time 0.
     */
    private LicenseFile(final File file) {
        this.file = file.getAbsoluteFile();
        this.lastModified = file.lastModified();
    }

    /**
     * Loads the license file at the given path ({@code ${...}} variables are expanded).
     */
    public static LicenseFile load(final String path)
            throws LicenseFileNotFoundException, InvalidLicenseException, InvalidLicenseAttributeException {
        return load(LicenseUtil.getLicenseFile(path));
    }

    /**
     * Loads the given license file.
     *
     * @throws InvalidLicenseException if the file is not a well-formed license file
     * @throws InvalidLicenseAttributeException if a license attribute is not valid
     */
    public static LicenseFile load(final File file) throws InvalidLicenseException, InvalidLicenseAttributeException {
        // Created before parsing so that each License can refer back to the file holding it.
        final LicenseFile licenseFile = new LicenseFile(file);
        final Document document;
        try {
            // Any configuration, parse or read failure becomes InvalidLicenseException, keeping
            // the original as its cause.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (ParserConfigurationException | SAXException | IOException exc) {
            throw new InvalidLicenseException("Cannot read license file " + file + ": " + exc.getMessage(), exc);
        }
        // getElementsByTagName searches the whole document, so groups count at any depth, not only
        // directly under license-file.
        final NodeList groups = document.getElementsByTagName("license-group");
        for (int i = 0; i < groups.getLength(); i++) {
            final Element group = (Element) groups.item(i);
            final LicenseGroup licenseGroup = new LicenseGroup(group.getAttribute("product"),
                    group.getAttribute("release"), group.getAttribute("format"));
            licenseFile.licenseGroups.add(licenseGroup);
            // This is also a descendant search, so license elements nested anywhere below the
            // group count.
            final NodeList licenseElems = group.getElementsByTagName("license");
            for (int j = 0; j < licenseElems.getLength(); j++) {
                // Every attribute becomes a property, unknown ones included. Checking them is left
                // to the License constructor, the source of InvalidLicenseAttributeException.
                final Properties props = new Properties();
                final NamedNodeMap attrs = licenseElems.item(j).getAttributes();
                for (int k = 0; k < attrs.getLength(); k++) {
                    props.setProperty(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
                }
                licenseFile.licenses.add(new License(props, licenseGroup, licenseFile));
            }
        }
        // A file with groups but no licenses is accepted. Only a file without any license-group is
        // rejected.
        if (licenseFile.licenseGroups.isEmpty()) {
            throw new InvalidLicenseException("No license-group in license file " + file);
        }
        return licenseFile;
    }

    public List<License> getLicenses() {
        return licenses;
    }

    public List<LicenseGroup> getLicenseGroups() {
        return licenseGroups;
    }

    public String getPath() {
        return file.getPath();
    }

    public File getFile() {
        return file;
    }

    /**
     * @return true if the file has been modified or removed since it was loaded
     */
    public boolean wasModified() {
        // Any difference counts, so an older time or a deleted file (time 0) also reports a
        // change.
        return file.lastModified() != lastModified;
    }

    public boolean exists() {
        return file.exists();
    }
}
