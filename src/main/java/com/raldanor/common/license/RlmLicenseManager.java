/*
 * Implements LicenseManager on top of RLM. At construction it fetches the available RLM products,
 * turns each non-feature product into an RlmLicense and stores it in the license table. Token,
 * status, result and release calls are forwarded to RlmLicenseChecker. Load failures are logged
 * rather than thrown, so the manager is still built, keeping whatever licenses were added before
 * the failure.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.reprisesoftware.rlm.RlmAvailableProduct;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public final class RlmLicenseManager
    implements LicenseManager
{
    private final RlmLicenseChecker licenseChecker;
    private final LicensedComponentTable licensedComponentTable;
    private final RlmLicenseTable licenseTable;

    @Inject
    public RlmLicenseManager(RlmLicenseTable licenseTable,
                             RlmLicenseChecker licenseChecker,
                             LicensedComponentTable licensedComponentTable)
    {
        getLog().debug("Building RlmLicenseManager");
        this.licenseTable           = licenseTable;
        this.licenseChecker         = licenseChecker;
        this.licensedComponentTable = licensedComponentTable;

        // Catching Throwable means even errors only get logged; construction then completes,
        // possibly with an empty license table.
        try {
            loadLicenses();
        } catch (Throwable t) {
            getLog().error("Could not load RLM licenses", t);
        }
    }


    @Override
    public void getToken(HttpServletRequest request)
        throws LicenseException
    {
        licenseChecker.getToken(request);
    }


    @Override
    public void register(LicensedComponent component)
    {
        licensedComponentTable.register(component);
    }


    @Override
    public Document getStatus()
    {
        return licenseChecker.getStatus();
    }


    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode)
        throws NoSuchLicenseException
    {
        return licenseChecker.checkResult(request, resultNode);
    }


    @Override
    public void releaseSessionLicenses(String sessionId)
    {
        licenseChecker.releaseSessionLicenses(sessionId);
    }


    @Override
    public void releaseToken(String sessionId, String product)
    {
        licenseChecker.releaseToken(sessionId, product);
    }


    /**
     * Called only from the constructor.
     */
    private synchronized void loadLicenses()
    {
        getLog().debug("BEGIN");

        try {
            // Fetch all available products, then filter out features to keep only component licenses.
            final List<RlmAvailableProduct> availableProducts = LicenseUtil.toTypedList(LicenseUtil.fetchAvailableProducts());

            // The group is derived from the full product list, features included, before the
            // filter below.
            final LicenseGroup licenseGroup = getLicenseGroup(availableProducts);

            final List<RlmAvailableProduct> componentLicenses = availableProducts.stream()
                .filter(p -> !LicenseUtil.isProductFeature(p))
                .collect(Collectors.toList());

            getLog().debug("Number of products: " + componentLicenses.size());

            // A conflict on one license is caught inside addLicenseToTable, so the rest still
            // load. An invalid product, however, ends the loop, and the licenses added so far
            // stay.
            for (RlmAvailableProduct product : componentLicenses) {
                RlmLicense license = createRlmLicense(product, licenseGroup);
                getLog().debug("Found RLM license: " + license);
                addLicenseToTable(license);
            }
        } catch (InvalidLicenseException | InvalidLicenseAttributeException e) {
            getLog().error("Could not load licenses.", e);
        }

        getLog().debug("END");
    }


    private static LicenseGroup getLicenseGroup(List<RlmAvailableProduct> availableProducts)
        throws InvalidLicenseException
    {
        // Only the group name comes from the products; the year and release strings are fixed.
        return new LicenseGroup(LicenseUtil.getProductName(availableProducts), "2024", "RLM 15.2");
    }


    private void addLicenseToTable(RlmLicense license)
    {
        try {
            // On a duplicate id the table keeps the license it already has, and the newcomer is
            // only logged.
            licenseTable.put(license);
        }
        catch (LicenseConflictException e) {
            getLog().error("Could not add license.", e);
        }
    }


    /**
     * Maps the product to license properties. The component is the EF name of the product, so
     * "ef_base" becomes "EF Base", while unmapped names pass through. The units come from the
     * product count, and type, ip and signature are constants.
     */
    private static RlmLicense createRlmLicense(final RlmAvailableProduct product, final LicenseGroup licenseGroup)
        throws InvalidLicenseException,
               InvalidLicenseAttributeException
    {
        final Properties props = new Properties();
        props.setProperty("component"   , RlmProductMapper.toEfComponent(product.getName()));
        props.setProperty("expiration"  , product.getExpiration());
        props.setProperty("licensee"    , product.getCustomer());
        props.setProperty("units"       , String.valueOf(product.getCount()));
        props.setProperty("vendor"      , LicenseConstants.DEFAULT_NISP_VENDOR);
        props.setProperty("product"     , product.getName());
        props.setProperty("release"     , product.getVersion());
        props.setProperty("type"        , "YEAR");
        props.setProperty("ip"          , "*");
        props.setProperty("signature"   , "n.a.");

        return new RlmLicense(props, licenseGroup, product.getServer());
    }


    /**
     * Logs under the runtime class of the manager.
     */
    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }
}
