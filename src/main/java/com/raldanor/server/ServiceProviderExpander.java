package com.raldanor.server;

import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SdfConstants;
import com.raldanor.common.utils.xml.XMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Expands the <code>ef:service-provider</code> elements of an SDF: each one is replaced with the output
 * of the service named by its <code>type</code> in the SDF of the plug-in named by its <code>plugin</code>
 * (<code>//com.raldanor.&lt;plugin&gt;/&lt;type&gt;</code>), called with its <code>ef:with-option</code> values.
 */
public final class ServiceProviderExpander {

  private static final String PLUGIN_SDF = "${EF_ROOT}/plugins/%1$s/WEBAPP/lib/xml/com.raldanor.%1$s.xml";
  private static final String PLUGIN_URI = "//com.raldanor.%s/%s";

  private ServiceProviderExpander() {
  }

  /**
   * Expands the service providers of the given agent
   *
   * @param agent the agent element
   */
  public static void expandServiceProviders(final Element agent) {
    final NodeList list = agent.getElementsByTagName(SdfConstants.SERVICE_PROVIDER_TAG);
    // Copied first because the NodeList is live: replacing providers while iterating over it would
    // shift the indices and skip elements.
    final List<Element> providers = new ArrayList<Element>();
    for (int i = 0; i < list.getLength(); i++) {
      providers.add((Element) list.item(i));
    }

    for (final Element provider : providers) {
      final String plugin = provider.getAttribute(SdfConstants.SERVICE_PROVIDER_PLUGIN_ATTR);
      // %1$s is used twice: plugin foo gives
      // ${EF_ROOT}/plugins/foo/WEBAPP/lib/xml/com.raldanor.foo.xml.
      final String sdf = String.format(PLUGIN_SDF, plugin);
      final String uri = String.format(PLUGIN_URI, plugin,
          provider.getAttribute(SdfConstants.SERVICE_PROVIDER_TYPE_ATTR));
      getLog().debug("calling service provider (" + uri + ") from sdf (" + sdf + ")");

      final Map<String, String[]> parameters = new HashMap<String, String[]>();
      final NodeList options = provider.getElementsByTagName(SdfConstants.WITH_OPTION_TAG);
      for (int i = 0; i < options.getLength(); i++) {
        final Element option = (Element) options.item(i);
        // A repeated option id keeps only its last value. The text content includes the text of
        // any nested elements.
        parameters.put(option.getAttribute(SdfConstants.ID_ATTR), new String[] {option.getTextContent()});
      }

      // The provider element itself goes away, and the children of the service result take its
      // place.
      XMLUtils.replaceNodeWithResultChildren(provider,
          ServiceCallerFactory.newCaller(sdf, uri).execute(parameters).getResult());
    }
  }

  private static Log getLog() {
    return LogFactory.getLog(ServiceProviderExpander.class);
  }
}
