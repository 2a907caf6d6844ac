package com.raldanor.server.filter;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * A servlet filter intended for filtering based on path
 */
public abstract class RaldaNorPathBasedFilter extends AbstractRaldaNorFilter {

    private List<String> excludePaths;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

        super.init(filterConfig);

        // Exclusions are computed once, at init, and are not reloaded per request.
        excludePaths = createExcludePaths(filterConfig.getServletContext(), parser());

        getLog().debug("filter path exclusions (" + excludePaths + ")");
    }

    /**
     * gets a document parser
     *
     * @return the document parser instance
     */
    DocParser parser() {
        return Utils.locate(DocParser.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // This clears the list returned by createExcludePaths() or built from web.xml.
        excludePaths.clear();
        super.destroy();
    }

    /**
     * extracts all URL patterns from the web descriptor file
     * and creates a collection
     *
     * @param context the servlet context
     * @param parser the document parser
     * @return the list of all URL patterns
     * @throws ServletException if an error occurs
     */
    private List<String> createExcludePaths(ServletContext context, DocParser parser)
    throws ServletException{

        // getRealPath returns null when the application has no file-system path. Init then fails
        // even if a subclass supplies its own paths, because this check comes first.
        String webXML = context.getRealPath("/WEB-INF/web.xml");

        if (webXML != null && !webXML.trim().isEmpty()) {

            List<String> paths = createExcludePaths();

            // A non-empty subclass list replaces web.xml completely. The descriptor is parsed only
            // when the list is empty.
            if (paths.isEmpty()) {
                paths = extractExcludePaths(parser, webXML);
            }

            return paths;
        }

        throw new ServletException("Unable to load EF Portal web descriptor");
    }

    /**
     * the developer can provide the paths to exclude
     * by creating the method in the concrete filter
     *
     * @return the exclude paths, empty by default
     */
    protected List<String> createExcludePaths() {
        // The returned list is kept as the exclusion list and is cleared on destroy.
        return Collections.emptyList();
    }

    /**
     * extracts all the exclude paths used to find out if a
     * filter should be executed or crossed using
     * the default process
     *
     * @param parser the document parser
     * @param webXML the web deployment descriptor
     * @return the exclude paths
     * @throws ServletException if an error occurs
     */
    private List<String> extractExcludePaths(final DocParser parser, String webXML) throws ServletException {

        List<String> paths = new ArrayList<String>();

        File file = new File(webXML);

        try {
            Document document = parser.parse(new InputSource(new FileInputStream(file)));
            // Every servlet-mapping element in the descriptor is collected, in document order.
            NodeList mappings = document.getElementsByTagName("servlet-mapping");
            for (int i = 0, iLength = mappings.getLength(); i < iLength; i++) {
                Node node = mappings.item(i);
                NodeList children = node.getChildNodes();
                for (int j = 0, jLength = children.getLength(); j < jLength; j++) {
                    Node n = children.item(j);
                    // Only direct url-pattern children are read, and their text comes from the
                    // first child node.
                    if (n.getNodeName().equals("url-pattern")) {
                        String path = extractPath(n.getFirstChild());
                        if (canAdd(path, paths)) {
                            paths.add(path);
                        }
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            getLog().fatalError("while parsing web descriptor", fnfe);
            throw new ServletException("EF Portal web descriptor(" + file + ") could not be found", fnfe);
        } catch (SAXException sax) {
            getLog().fatalError("while parsing web descriptor", sax);
            throw new ServletException("EF Portal web descriptor(" + file + ") is not well-formed", sax);
        } catch (IOException ioe) {
            getLog().fatalError("while parsing web descriptor", ioe);
            throw new ServletException("I/O error loading EF Portal web descriptor(" + file + ")", ioe);
        }

        return paths;
    }

    /**
     * finds if an exclude path can be added
     *
     * @param path the value of the path
     * @param excludePaths the collection of exclude paths
     * @return true the exclude value can be added, false otherwise
     */
    private boolean canAdd(String path, List<String> excludePaths) {
        // "/" is refused because, as a substring, it would exclude every path. Duplicates are
        // refused so each pattern is tested once.
        return path != null && !path.equals("/") && !excludePaths.contains(path);
    }

    /**
     * extracts the exclude path
     * @param node the document node
     * @return the value of the exclude path, null if void
     */
    private String extractPath(Node node) {

        String path = null;

        if (node != null) {

            path = node.getNodeValue();

            if (path != null) {
                if (path.charAt(0) == '/') {
                    int index = path.lastIndexOf("/");
                    if (index > 0) {
                        path = path.substring(0, index);
                    }
                } else {
                    path = null;
                }
            }
        }

        return path;
    }

    /**
     * filters the passed path based on the exclude paths
     * previously extracted
     * @param thePath the path of the request
     * @return true if the path can be filtered, false otherwise
     */
    protected boolean isFilterable(String thePath) {

        boolean filterable = true;

        // A void path is never filterable.
        if (Utils.isVoid(thePath)) {

            filterable = false;

        } else {

            Iterator<String> iterator = excludePaths.iterator();

            while (iterator.hasNext() && filterable) {

                String path = iterator.next();

                // This is a substring match: an exclusion "/services" also excludes
                // "/x/services/y". The loop stops at the first hit.
                filterable = !thePath.contains(path);

                if (!filterable) {
                    getLog().debug("path (" + thePath + ") failed on exclusion filter (" + path + ")");
                }
            }

            if (!filterable && getLog().isDebugEnabled()) {
                getLog().debug("excluded path (" + thePath + ")");
            }
        }

        return filterable;
    }

    /**
     * find the path used for filtering
     *
     * @param request the http servlet request
     * @return the servlet path, or the path info if the servlet path is void
     */
    protected String findPath(HttpServletRequest request) {

        String path = request.getServletPath();

        if (Utils.isVoid(path)) {
            path = request.getPathInfo();
        }

        return path;
    }
}
