/*
 * Reduces a license XML document to a canonical string of the parts the hash covers, and holds the
 * DSA keys used with it. The public key is loaded once, when the class initializes, from a
 * classpath resource; a private key can be loaded per instance from a file. The constructor builds
 * three whitelists through overridable methods: tags, attributes per tag, and tags whose text
 * counts. transform replays the DOM as SAX events into a fresh ValidationHandler, which appends
 * only whitelisted names, attribute values and text; toByteArray then adds component and vendor
 * and returns UTF-8 bytes.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class LicenseValidationBase {
    private static final Log itsLog = LogFactory.getLog(LicenseValidationBase.class);

    /**
     * Shared by all instances and assigned only in the static block below, which is why its getter
     * is static.
     */
    private static PublicKey publicKey;
    /**
     * Null until createPrivateKey or setPrivateKey assigns it for this instance.
     */
    private PrivateKey privateKey;

    static {
        // Checked failures such as IOException or InvalidKeySpecException are wrapped in an Error,
        // so the class fails to initialize and any later use of it throws NoClassDefFoundError.
        try {
            // Both lookups go through LicenseManager.class: the absolute name searches the
            // classpath root, and the relative one resolves against that class's package.
            InputStream inputStream = LicenseManager.class
                    .getResourceAsStream("/license.epk");
            if (inputStream == null) {
                // Fall back to the relative resource path
                inputStream = LicenseManager.class.getResourceAsStream("license.epk");
            }

            // Check if we got the public key
            if (inputStream != null) {
                BufferedInputStream keyInputStream = new BufferedInputStream(inputStream);

                try {
                    int bytes = keyInputStream.available();

                    // The buffer size comes from available(); when it reports 0 or 1, the code
                    // falls back to 512 bytes.
                    byte[] encKey = new byte[bytes > 1 ? bytes : 512];
                    keyInputStream.read(encKey);

                    // The bytes must be an X.509-encoded DSA public key; otherwise generatePublic
                    // throws and the catch below wraps the failure.
                    KeyFactory keyFactory = KeyFactory.getInstance("DSA");
                    publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encKey));
                } finally {
                    // Close resources
                    keyInputStream.close();
                }
            } else {
                // An Error is not an Exception, so the catch below does not rewrap this one, and
                // it ends initialization as it stands.
                throw new Error("Unable to load EF Public Key, ef.jar has been tampered!");
            }
        } catch (Exception e) {
            throw new Error("Unable to load EF Public Key", e);
        }
    }

    /**
     * Overrides of these create methods run during this constructor, before any subclass field
     * initializers, so they must not read subclass fields.
     */
    protected LicenseValidationBase() {
        handledTags = createHandledTags();
        handledAttributes = createHandledAttributes();
        handledTextChildren = createHandledTextChildren();
    }

    /**
     * Elements whose character data enters the string; text of any other element is dropped.
     */
    protected List<String> createHandledTextChildren() {
        List<String> list = new ArrayList<String>();
        list.add("ef:action");
        list.add("ef:when-acl");
        list.add("ef:otherwise");
        return list;
    }

    /**
     * Keys are tag qualified names and values are the attribute names kept for that tag. Tags
     * missing from the map, such as ef:choose-acl and ef:otherwise, contribute no attributes.
     */
    protected Map<String, List<String>> createHandledAttributes() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        List<String> list = new ArrayList<String>();
        list.add("id");
        list.add("authority");
        map.put("ef:agent", list);

        list = new ArrayList<String>();
        list.add("server");
        list.add("agent");
        list.add("ttl");
        map.put("ef:spooler", list);

        list = new ArrayList<String>();
        list.add("policy");
        map.put("ef:location-list", list);

        list = new ArrayList<String>();
        list.add("host");
        list.add("port");
        map.put("ef:location", list);

        list = new ArrayList<String>();
        list.add("xml");
        map.put("ef:include", list);

        list = new ArrayList<String>();
        list.add("uri");
        map.put("ef:embed", list);

        list = new ArrayList<String>();
        list.add("id");
        map.put("ef:folder", list);

        list = new ArrayList<String>();
        list.add("id");
        list.add("authority");
        list.add("hidden");
        list.add("ttl");
        map.put("ef:service", list);

        list = new ArrayList<String>();
        list.add("id");
        list.add("extra");
        list.add("type");
        list.add("width");
        list.add("height");
        list.add("multiple");
        list.add("multi");
        list.add("target");
        map.put("ef:option", list);

        list = new ArrayList<String>();
        list.add("id");
        list.add("confirm");
        list.add("type");
        list.add("context");
        map.put("ef:action", list);

        list = new ArrayList<String>();
        list.add("select");
        list.add("selectorType");
        list.add("priority");
        map.put("ef:apply-acl", list);

        list = new ArrayList<String>();
        list.add("select");
        list.add("selectorType");
        list.add("priority");
        map.put("ef:when-acl", list);
        return map;
    }

    /**
     * Only these qualified names are written. An unlisted element is skipped, but SAX still
     * delivers its children, so a listed tag nested inside it still counts.
     */
    protected List<String> createHandledTags() {
        List<String> list = new ArrayList<String>();
        list.add("ef:agent");
        list.add("ef:spooler");
        list.add("ef:location-list");
        list.add("ef:location");
        list.add("ef:include");
        list.add("ef:embed");
        list.add("ef:folder");
        list.add("ef:service");
        list.add("ef:option");
        list.add("ef:action");
        list.add("ef:apply-acl");
        list.add("ef:choose-acl");
        list.add("ef:when-acl");
        list.add("ef:otherwise");
        return list;
    }

    /**
     * Reads the whole file as a PKCS#8-encoded DSA private key. When a key is already set, either
     * here or through setPrivateKey, the path is ignored and no file is opened.
     */
    protected void createPrivateKey(String privateKeyPath) throws FileNotFoundException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {

        // Load the private key only once
        if (privateKey == null) {
            FileInputStream keyfis = new FileInputStream(privateKeyPath);

            try {
                byte[] encKey = new byte[keyfis.available()];
                keyfis.read(encKey);

                KeyFactory keyFactory = KeyFactory.getInstance("DSA");
                setPrivateKey(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encKey)));
            } finally {
                // Close resources
                keyfis.close();
            }
        }
    }

    /**
     * Setter method for private Key attribute.
     * 
     * @param privateKey The privateKey to set.
     */
    protected void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    protected Log getLog() {
        return itsLog;
    }

    /**
     * @return the publicKey
     */
    protected static PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the privateKey
     */
    protected PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Gets a <code>byte[]</code> stream from a DOM <code>Document</code>.
     * 
     * @param document    <code>Document</code> representing the license file.
     * @param component   The component name which will be appended to the
     *                    byte stream
     * @param vendor      The name of the vendor which will be appended to the
     *                    byte stream
     * @return A <code>byte[]</code> object representing the handled parts of
     *     the document, UTF-8 encoded.
     */
    protected byte[] toByteArray(Document document, String component, String vendor) {
        ValidationHandler handler = transform(document);

        // These are appended after the document content as name then value, with no separator;
        // component web and vendor v1 add componentwebvendorv1.
        handler.append("component", component);
        handler.append("vendor", vendor);

        byte[] docAsByteArray = handler.toByteArray();

        if (docAsByteArray != null) {
            itsLog.debug("Number of bytes per Document (" + docAsByteArray.length + ")");
        }

        return docAsByteArray;
    }

    /**
     * Gives the same content as toByteArray, without the component and vendor suffix, returned as
     * a String.
     */
    String toString(Document document) {
        ValidationHandler handler = transform(document);

        return handler.builder.toString();
    }

    /**
     * An identity Transformer from a new factory turns the DOM tree into SAX events; the handler
     * accumulates the result and is returned filled.
     */
    private ValidationHandler transform(Document document) {

        // Create a transform factory instance
        TransformerFactory factory = TransformerFactory.newInstance();

        try {

            // Create the handler receiving the SAX events
            ValidationHandler handler = createValidationHandler();

            // Create a transformer for the factory
            Transformer transformer = factory.newTransformer();

            // Transform the source DOM tree to a SAX stream
            transformer.transform(new DOMSource(document), new SAXResult(handler));

            return handler;
        } catch (TransformerConfigurationException tce) {
            // Both failures become unchecked RuntimeExceptions that keep only the message text.
            throw new RuntimeException("Error configuring Transformer: " + tce.getMessage());
        } catch (TransformerException te) {
            throw new RuntimeException("Error during Document transformation: " + te.getMessage());
        }
    }

    // If a tag is not handled, neither it nor its attributes are taken into consideration
    // by the hash
    protected boolean isHandled(String name) {
        return handledTags.contains(name);
    }

    /**
     * True only if the tag has an attribute list that contains attrName. It does not check
     * handledTags, so startElement asks isHandled(qName) first.
     */
    protected boolean isHandled(String name, String attrName) {
        boolean isHandled = false;

        if (handledAttributes.containsKey(name)) {
            List<String> attributes = handledAttributes.get(name);

            isHandled = attributes.contains(attrName);
        }

        return isHandled;
    }

    protected boolean isTextChildHandled(String name) {
        return handledTextChildren.contains(name);
    }

    /**
     * Assigned once in the constructor and only read afterwards, through the isHandled methods.
     */
    private List<String> handledTags;
    private Map<String, List<String>> handledAttributes;
    private List<String> handledTextChildren;

    protected ValidationHandler createValidationHandler() {
        return new ValidationHandler();
    }

    /**
     * Non-static so that its callbacks can reach the enclosing instance's whitelists.
     */
    protected class ValidationHandler extends DefaultHandler {
        /**
         * Parts are joined with no separators: <ef:location host="h" port="80"> adds
         * ef:locationhosthport80, with attributes in the order SAX reports them.
         */
        private StringBuilder builder = new StringBuilder();
        /**
         * True only from the start of a text-handled element to the next end tag of any element.
         */
        private boolean writeText;

        @Override
        public void startDocument() throws SAXException {
            // Do Nothing
        }

        @Override
        public void endDocument() throws SAXException {
            // Do Nothing
        }

        // If is not a handled tag. the tag is ignored in the hash
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {

            if (isHandled(qName)) {
                builder.append(qName);

                for (int i = 0; i < attributes.getLength(); i++) {
                    // Attributes match by local name, while tags match by qualified name.
                    String attrName = attributes.getLocalName(i);

                    if (isHandled(qName, attrName)) {
                        builder.append(attrName + attributes.getValue(i));
                    }
                }
            }

            // Reset for every element, handled or not, so entering any child stops text capture.
            // Text in ef:action after a nested child's end tag is dropped, because endElement
            // clears the flag.
            this.writeText = isTextChildHandled(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            this.writeText = false;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (this.writeText) {
                // SAX may split one text node across several calls; each chunk is appended in
                // order.
                builder.append(new String(ch, start, length));
            }
        }

        /**
         * Uses the same name-then-value form as attributes; used for component and vendor.
         */
        protected void append(String attribute, String value) {
            builder.append(attribute + value);
        }

        protected byte[] toByteArray() {
            try {
                // Every Java platform must support UTF-8, so the default-charset fallback is not
                // expected to run.
                return builder.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException uee) {
                itsLog.warn("UTF-8 encoding doesn't exist?!", uee);
                return builder.toString().getBytes(); // should not happen
            }
        }
    }
}
