/*
 * Picks the MIME type for a file name based on which plugin is active in the current context.
 * Global maps are built once in the constructor from the static and custom mime-types.xml files,
 * layered over the platform's original map. Maps for each plugin, from the plugin's own static and
 * custom files, are built lazily and cached by plugin name. findPluginName reads the spooler that
 * RaldaNorURLConnection puts into the context, and falls back to the context's plugin path.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.sources.SourceFactory;

import java.io.File;
import java.net.FileNameMap;
import java.util.HashMap;
import java.util.Map;

class MainFileNameMap implements FileNameMap {

    static final String MIME_TYPE_FILE = "mime-types.xml";
    private final MimeTypeXmlFileNameMap efConfRootMime;
    private final Map<String, FileNameMap> mappers = new HashMap<String, FileNameMap>();
    private SourceFactory sourceFactory;

    MainFileNameMap(FileNameMap parent, SourceFactory sourceFactory) {
        this.sourceFactory = sourceFactory;

        // load main static global configuration
        MimeTypeXmlFileNameMap efRootMime = new MimeTypeXmlFileNameMap(Utils.getConfPath(MIME_TYPE_FILE).toFile(),
                MimeTypeXmlFileNameMap.wrap(parent, sourceFactory), sourceFactory);

        // load main custom global configuration
        efConfRootMime = new MimeTypeXmlFileNameMap(Utils.getCustomConfPath(MIME_TYPE_FILE).toFile(), efRootMime, sourceFactory);
    }

    @Override
    public String getContentTypeFor(final String fileName) {
        final String pluginName = this.findPluginName();
        if (!Utils.isVoid(pluginName)) {
            // An empty plugin name (no spooler agent and no plugin path) sends the lookup to the
            // global custom map.
            return this.getFileNameMap(pluginName).getContentTypeFor(fileName);
        } else {
            return efConfRootMime.getContentTypeFor(fileName);
        }
    }

    private String findPluginName() {
        String pluginRoot = "";
        final Spooler spooler = (Spooler) ContextUtils.getContext().get(RaldaNorURLConnection.SPOOLER_KEY);
        if (spooler != null) {
            final AgentInfo agentInfo = spooler.getAgent();
            if (agentInfo != null) {
                // With a spooler present, the plugin comes from the agent's file; a spooler
                // without an agent leaves the name empty.
                pluginRoot = Utils.findPluginRoot(agentInfo.getFile());
            }
        } else {
            pluginRoot = ContextUtils.getContext().getPluginPath();
        }

        // Only the last path segment is used; for example, a root of /opt/app/plugins/shop gives
        // the name shop.
        return Utils.isVoid(pluginRoot) ? "" : this.basename(pluginRoot);
    }

    private String basename(final String path) {
        return new File(path).getName();
    }

    private FileNameMap getFileNameMap(final String pluginName) {
        FileNameMap fileNameMap = mappers.get(pluginName);
        if (fileNameMap == null) {
            // The lookup is repeated inside the lock, so two threads missing at the same time do
            // not both build and store a chain for the same plugin.
            synchronized (mappers) {
                fileNameMap = mappers.get(pluginName);
                if (fileNameMap == null) {
                    // load plugin static configuration
                    final MimeTypeXmlFileNameMap staticPluginMime = new MimeTypeXmlFileNameMap(Utils.getConfPath(pluginName, MIME_TYPE_FILE)
                            .toFile(), efConfRootMime, sourceFactory);
                    // load plugin custom configuration
                    final MimeTypeXmlFileNameMap customPluginMime = new MimeTypeXmlFileNameMap(Utils
                            .getCustomConfPath(pluginName, MIME_TYPE_FILE).toFile(), staticPluginMime, sourceFactory);

                    fileNameMap = customPluginMime;
                    this.mappers.put(pluginName, fileNameMap);
                }
            }
        }
        return fileNameMap;
    }

}
