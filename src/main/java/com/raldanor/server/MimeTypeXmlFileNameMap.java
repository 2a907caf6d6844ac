package com.raldanor.server;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.Source;
import com.raldanor.common.utils.sources.SourceCreateException;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.io.InputStream;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Maps file names to mime types by their extension, as listed in a <code>mime-types.xml</code> file in the
 * form of the web.xml mime mappings, reloaded when it changes; names it doesn't map are left to its parent.
 * <pre>
 * {@code
 *   <mime-types>
 *     <mime-mapping><extension>log</extension><mime-type>text/plain</mime-type></mime-mapping>
 *   </mime-types>
 * }
 * </pre>
 */
class MimeTypeXmlFileNameMap implements FileNameMap {

    private final FileNameMap parent;
    private final Source source;
    /**
     * volatile so that a lookup sees the complete map swapped in by load. A published map is never
     * modified, so lookups need no lock.
     */
    private volatile Map<String, String> mappings = new HashMap<String, String>();

    /**
     * @param file the mime types file; when null or missing only the parent maps names
     * @param parent the map asked for the names this one doesn't map
     * @param sourceFactory the factory reading the file
     */
    MimeTypeXmlFileNameMap(File file, FileNameMap parent, SourceFactory sourceFactory) {
        this.parent = parent;
        Source fileSource = null;
        if (file != null && file.exists()) {
            try {
                fileSource = sourceFactory.create(file.getAbsolutePath());
            } catch (SourceCreateException sce) {
                getLog().warn("unable to read mime types file (" + file + ")", sce);
            }
        }
        // Null when there is no file or it cannot be read; the map then only defers to its parent
        // and never reloads.
        this.source = fileSource;
        if (source != null) {
            load();
        }
    }

    /**
     * @return a map that leaves every name to the given one
     */
    static MimeTypeXmlFileNameMap wrap(FileNameMap fileNameMap, SourceFactory sourceFactory) {
        return new MimeTypeXmlFileNameMap(null, fileNameMap, sourceFactory);
    }

    @Override
    public String getContentTypeFor(String fileName) {
        // Checked on every lookup, so edits to the file take effect without a restart.
        if (source != null && source.wasModified()) {
            load();
        }
        final int dot = fileName.lastIndexOf('.');
        // Only the text after the last dot is looked up, lower-cased: report.TAR.GZ looks up gz. A
        // name without a dot goes straight to the parent.
        final String mimeType = dot < 0 ? null : mappings.get(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mimeType != null ? mimeType : parent.getContentTypeFor(fileName);
    }

    /**
     * synchronized so that only one load runs at a time.
     */
    private synchronized void load() {
        final Map<String, String> loaded = new HashMap<String, String>();
        try (InputStream input = source.getInputStream()) {
            final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                    .getElementsByTagName("mime-mapping");
            for (int i = 0; i < list.getLength(); i++) {
                final Element mapping = (Element) list.item(i);
                // A later mapping of the same extension replaces an earlier one.
                loaded.put(text(mapping, "extension").toLowerCase(Locale.ROOT), text(mapping, "mime-type"));
            }
            // Swapped in only after a full parse; on any error the previous mappings stay in use.
            mappings = loaded;
        } catch (Exception e) {
            getLog().error("unable to load mime types from (" + source + ")", e);
        }
    }

    private static String text(Element element, String tag) {
        final NodeList list = element.getElementsByTagName(tag);
        // Uses the first matching descendant, trimmed, so blanks around the text in the file do
        // not matter.
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private static Log getLog() {
        return LogFactory.getLog(MimeTypeXmlFileNameMap.class);
    }
}
