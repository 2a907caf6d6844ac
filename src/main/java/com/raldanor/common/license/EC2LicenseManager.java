/*
 * Grants and reports license tokens for each HTTP request. Components registered through register
 * are kept in a static set; getToken asks each one whether the request needs it, takes one token
 * per requesting component from the token allocation table, and then takes one base token unless a
 * component inhibited it or the request carries no DOM. getStatus builds an XML report of every
 * registered component license plus the base license, with used units and owning sessions.
 * Releasing tokens is delegated to the allocation table, and checkResult returns the result node
 * unchanged.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocParser;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EC2LicenseManager implements LicenseManager {
  private static final Log LOG = LogFactory.getLog(EC2LicenseManager.class);
  /**
   * Static, so components registered through any instance are seen by every instance of this
   * class.
   */
  private static final Set<LicensedComponent> LICENSED_COMPONENTS = new HashSet<>();
  private final DocParser parser;
  private final TokenAllocationTable tokenAllocationTable;
  /**
   * Filled lazily by getLocalHost and reused afterwards; it stays null while the lookup fails.
   */
  private String localHost;

  @Inject
  public EC2LicenseManager(DocParser parser, TokenAllocationTable tokenAllocationTable) {
    this.parser = parser;
    this.tokenAllocationTable = tokenAllocationTable;
  }

  @Override
  public void getToken(HttpServletRequest request) throws LicenseException {
    final HttpSession session = request.getSession();
    boolean baseLicenseInhibited = false;

    // The flag is combined with |=, so once any requesting component inhibits the base license, no
    // base token is taken; the debug line prints this running value, not the current component's
    // own flag.
    for (LicensedComponent component : LICENSED_COMPONENTS) {
      if (component.isRequested(request)) {
        tokenAllocationTable.getTokens(session, getLicenseId(component), 1);
        baseLicenseInhibited |= component.inhibitsBaseLicense();
        LOG.debug(String.format("Component '%s' requested a token. Did it inhibit a base token? %b", component.getId(), baseLicenseInhibited));
      }
    }

    Document document = (Document) request.getAttribute("ef.current.dom");
    // Without a DOM attribute no base token is taken, even when no component inhibited it.
    if (document == null) {
      LOG.debug("EF_DOM request attribute is null. Access is allowed - BASE token not acquired.");
    } else if (!baseLicenseInhibited) {
      tokenAllocationTable.getTokens(session, License.DEFAULT_EF_LICENSE_ID, 1);
      LOG.debug("Acquired 1 BASE token.");
    }
  }

  private String getLicenseId(final LicensedComponent component) {
    // Ids without a vendor part get the default vendor appended, e.g. "viz" becomes "viz@" plus
    // that vendor, while "viz@x" is kept as is.
    return component.getId().contains("@") ? component.getId() : component.getId() + "@" + LicenseConstants.DEFAULT_NISP_VENDOR;
  }

  @Override
  public void register(LicensedComponent component) {
    LICENSED_COMPONENTS.add(component);
  }

  @VisibleForTesting
  void deregister(LicensedComponent component) {
    LICENSED_COMPONENTS.remove(component);
  }

  @Override
  public Document getStatus() {
    Document document = parser.newDocument();
    Element licenseStatus = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-status");
    document.appendChild(licenseStatus);

    Element licenseList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-list");
    licenseStatus.appendChild(licenseList);

    // The set merges components that map to the same license id, and the base license is added so
    // it always appears, even with no registered components.
    final Set<String> licenses = LICENSED_COMPONENTS.stream().map(this::getLicenseId).collect(Collectors.toSet());
    licenses.add(License.DEFAULT_EF_LICENSE_ID);

    final Map<String, List<SessionDetails>> licenseSessionMap = tokenAllocationTable.getLicenseSessionMap();

    for (String id : licenses) {
      final Element licenseElement = createLicenseElement(document, id);
      licenseList.appendChild(licenseElement);

      licenseElement.appendChild(createUnitsElement(document, tokenAllocationTable.tokens(id)));

      final Element ownerList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:owner-list");
      licenseElement.appendChild(ownerList);

      // Licenses with no allocated tokens have no entry here, which leaves their owner list empty.
      final List<SessionDetails> sessionList = licenseSessionMap.get(id);
      if (sessionList != null) {
        for (SessionDetails session : sessionList) {
          ownerList.appendChild(LicenseUtil.createOwnerElement(document, id, session));
        }
      }
    }

    return document;
  }

  private Element createLicenseElement(final Document document, final String id) {
    final Element licenseElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license");
    licenseElement.setAttribute("product", Utils.getProperty("ef.product", "PRO"));
    licenseElement.setAttribute("type", "FULL");
    licenseElement.setAttribute("component", id);
    licenseElement.setAttribute("vendor", LicenseConstants.DEFAULT_NISP_VENDOR);
    licenseElement.setAttribute("expiration", "never");
    licenseElement.setAttribute("units-per-user", "1");
    licenseElement.setAttribute("ip", getLocalHost());
    try {
      // The licensee attribute is written only when the AWS properties can be read; an IOException
      // leaves it out.
      final Properties aws = Utils.awsProperties();
      licenseElement.setAttribute("licensee", aws.getProperty("user"));
    } catch (IOException e) {
      // the licensee attribute is optional
    }
    return licenseElement;
  }

  private String getLocalHost() {
    if (localHost == null) {
      try {
        localHost = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
        // The placeholder is returned without being stored, so the next call tries the lookup
        // again.
        return "Host IP unknown";
      }
    }
    return localHost;
  }

  private static Element createUnitsElement(final Document document, final int usedTokens) {
    final Element unitsElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:units");
    unitsElement.appendChild(document.createTextNode(Integer.toString(usedTokens)));
    return unitsElement;
  }

  @Override
  public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
    // No license check runs here; the node is passed back as it came.
    return resultNode;
  }

  @Override
  public void releaseSessionLicenses(String sessionId) {
    tokenAllocationTable.releaseSessionLicenses(sessionId);
  }

  @Override
  public void releaseToken(String sessionId, String product) {
    tokenAllocationTable.releaseToken(sessionId, product);
  }
}
