package com.raldanor.server;

import com.raldanor.common.User;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.ServiceCaller;
import com.raldanor.common.utils.ServiceCallerFactory;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.SessionValue;
import com.raldanor.common.utils.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class that expands embed prepared elements
 */
public final class EmbedExpander {

  private static final String SDF_ATTR = "sdf";

  private EmbedExpander() {
  }

  /**
   * Expand the embed prepared elements for the given service
   *
   * @param agent   the agent document
   * @param service the name of the service
   */
  public static void expandServiceEmbeds(final Element agent, String service) {
    expandServiceEmbeds(agent, service, null);
  }

  /**
   * Expand the embed prepared elements for the given service
   *
   * @param agent   the agent document
   * @param service the name of the service
   * @param sdf     the SDF
   */
  public static void expandServiceEmbeds(final Element agent, String service, String sdf) {
    String agentID           = agent.getAttribute("id");
    // Matching embeds are copied out of the live NodeList first. Replacing them inside the loop
    // below would otherwise shift the list's indexes.
    List<Element> serviceEmbeds = serviceEmbeds(agent, service);

    // Ensure the sdf is available, only if there is at least an embed to expand
    if (!Utils.isVoid(sdf) && serviceEmbeds.size() > 0) {
      ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
      store.ensureSDF(sdf);
    }

    for (Element embed : serviceEmbeds) {
      String uriEmbed = extractURI(agentID, embed);
      String sdfEmbed = embed.getAttribute(SDF_ATTR);
      getLog().debug("found embed node for service (" + service + ")");
      getLog().debug("calling EF Portal for embed (" + uriEmbed + ")");
      ServiceCaller caller = ServiceCallerFactory.
                             newCaller(sdfEmbed, uriEmbed).execute(findParameters(embed));
      // Each embed element is replaced in the agent document by the children of the call's result.
      XMLUtils.replaceNodeWithResultChildren(embed, caller.getResult());
      getLog().debug("called EF Portal for embedded nodes");
    }
  }

  // Returns a map of with-option found in the given parent element
  private static Map<String, String[]> findParameters(Element withOptionParent) {
    Map<String, String[]> parameters = new HashMap<String, String[]>();
    NodeList paramList = withOptionParent.getElementsByTagName("ef:with-option");
    int length = paramList.getLength();
    for (int i = 0; i < length; i++) {
      Element param = (Element) paramList.item(i);
      String key = param.getAttribute("id");
      if (!Utils.isVoid(key)) { // key must be specified
        Node firstChild = param.getFirstChild(); // get the value/s
        if (firstChild != null) {
          String val = firstChild.getNodeValue();
          if (val != null) {
            parameters.put(key, new String[] {val});
          }
        }
      }
    }
    return parameters; // return all the parameters (may be empty)
  }

  private static List<Element> serviceEmbeds(final Element agent, String service) {
    List<Element> serviceEmbeds = new ArrayList<Element>();
    // Tag names are matched literally, prefix included; this lookup is not namespace-aware.
    final NodeList embeds = agent.getElementsByTagName("ef:embed");
    final int length       = embeds.getLength();

    for (int i = 0; i < length; i++) {
      final Element embed = (Element) embeds.item(i);

      if (isServiceEmbed(embed) && isChildOf(service, embed)) {
        serviceEmbeds.add(embed);
      }
    }

    return serviceEmbeds;
  }

  private static boolean isServiceEmbed(Element embed) {
    // A uri or an id marks an embed that calls a service. Embeds with a variable attribute are
    // handled by expandVariableEmbeds.
    return embed.hasAttribute("uri") || embed.hasAttribute("id");
  }

  /**
   * Return true if there is an "variable" attribute
   *
   * @param embed
   * @return true if there is an "variable" attribute
   */
  private static boolean isVariableEmbed(Element embed) {
    return embed.hasAttribute("variable");
  }

  private static List<Element> variableEmbeds(final Element agent) {
    List<Element> variableEmbeds = new ArrayList<Element>();

    // All embedded elements
    final NodeList embeds = agent.getElementsByTagName("ef:embed");
    final int length       = embeds.getLength();

    for (int i = 0; i < length; i++) {
      final Element embed = (Element) embeds.item(i);
      if (isVariableEmbed(embed)) {
        variableEmbeds.add(embed);
      }
    }

    return variableEmbeds;
  }

  /**
   * True only when the embed lies inside an ef:info or ef:option and its nearest enclosing
   * ef:service has an id exactly equal to service (case-sensitive).
   */
  static boolean isChildOf(String service, Element embed) {
    Node embedInfoParent   = getFirstParent("ef:info", embed);
    Node embedOptionParent = getFirstParent("ef:option", embed);

    //if is neither in an info element nor an option one, it's of no use
    if ((embedInfoParent != null) || (embedOptionParent != null)) {
      Node serviceNode = getFirstParent("ef:service", embed);

      if ((serviceNode != null) && (serviceNode.getNodeType() == Node.ELEMENT_NODE)) {
        Element serviceElement     = (Element) serviceNode;
        String  embedServiceName = serviceElement.getAttribute("id");

        if (embedServiceName.equals(service)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Extract the uri to be used for calling the given embed
   *
   * @param agentID the agent's ID
   * @param embed   the embed element
   * @return the uri to be used
   */
  private static String extractURI(String agentID, final Element embed) {
    String uri = embed.getAttribute("uri");

    if (Utils.isVoid(uri)) {
      uri = Utils.serviceToUri(agentID, embed.getAttribute("id"));
    }

    return uri;
  }


  /**
   * Expands the embeds with a variable attribute defined
   *
   * @param agent - The requested agent
   * @param request - HttpServletRequest object
   */
  public static void expandVariableEmbeds(final Element agent, HttpServletRequest request) {
    for (final Element embed : variableEmbeds(agent)) {
      final String variable = embed.getAttribute("variable");

      getLog().debug("Embed has variable attribute (" + variable + ") ");

      // Check user status
      final User user = ServerUtils.getUserFrom(request);
      getLog().debug("User is (" + user.getUsername() + ") ");

      // The cast fails if the session setting stored under this name is not a SessionValue.
      SessionValue value = (SessionValue) user.getSessionSettings().get(variable);
      getLog().debug("Session value for name (" + variable + ") is (" + value + ") ");

      if (value != null) {
        value.replaceNode(embed);
      } else {
        // variable is not set, so just remove the embedded definition
        XMLUtils.removeNode(embed);
      }
    }
  }

  /**
   * Starts with the node itself, so a matching child is returned as its own parent. Returns null
   * when no ancestor has that name.
   */
  private static Node getFirstParent(String parentTag, Node child) {
    Node node = child;

    while ((node != null) && !node.getNodeName().equals(parentTag)) {
      node = node.getParentNode();
    }

    return node;
  }

  private static Log getLog() {
    return LogFactory.getLog(EmbedExpander.class);
  }
}
