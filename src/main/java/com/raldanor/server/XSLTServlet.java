/*
 * Serves a request by transforming an XML document with an XSL stylesheet. The XML path comes from
 * the request's XML parameter; it loads a document through XmlServlet. The XSL path becomes a
 * StreamSource. Both sources, the request and an output method go into one parameter map for the
 * DocTransformer. The result is buffered in memory, then content type, optional charset and
 * content length are set before the bytes are written. Any Throwable is logged and passed to error
 * with the current DOM node stored on the request.
 */
package com.raldanor.server;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocumentCreateException;
import com.raldanor.common.utils.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Transforms an XML document with an XSL stylesheet.
 * 
 * The parameters needed
 * 
 * <code>
 *     XML
 *     XSL
 *     FORMAT
 *     CONTENT
 *     ...
 * </code>
 * 
 * are read from the current <code>HttpServletRequest</code>.
 */
public class XSLTServlet extends XmlServlet {
   private static final long serialVersionUID = -7129432493137765282L;
   /**
    * Request parameter names. XML and XSL carry file paths. FORMAT picks the output method.
    * CONTENT picks the media type when the parameter map gives none.
    */
   private static final String XML = "XML";
   private static final String XSL = "XSL";
   private static final String CONTENT = "CONTENT";
   private static final String FORMAT = "FORMAT";

   /**
    * The transform runs into memory before any response property is set. This lets the content
    * length be known, and a failed transform leaves the response untouched for error().
    */
   public void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      DOMSource xmlSource = null;
      Node domNode = null;
      try {
         xmlSource = createXMLSource(request);
         // Null means the XML parameter was absent or no document was returned; the transform is
         // skipped.
         if (xmlSource == null) {
            error(request, response, "Input XML Document could not be created");
            return;
         }
         Source xslSource = createXSLSource(request);
         // The same map is later read by findContentType, so a content-type entry found in it
         // after the transform takes precedence over the request parameters.
         Map<String, Object> params = createTransformationParams(xmlSource, request, xslSource);
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
         this.createDocTransformer().transform(xmlSource.getNode(), params, new StreamResult(outputStream));

         // we set core attributes of response
         response.setContentType(this.findContentType(params));
         // Read from a request attribute, not a parameter, and only applied when Utils.isVoid says
         // it has content.
         String encoding = (String) request.getAttribute("EF_CHARSET");
         if (!Utils.isVoid(encoding)) {
            response.setCharacterEncoding(encoding);
         }
         // The content length is set late, just before flush.
         response.setContentLength(outputStream.size());

         //Get the OutputStream to write the response
         OutputStream responsStream = response.getOutputStream();
         responsStream.write(outputStream.toByteArray());
         responsStream.flush();

         //At this point the response should be sent
         this.getLog().debug("flushed response OutputStream");
      } catch (Throwable throwable) {
         // Catching Throwable also routes Errors and runtime failures from any step above to the
         // error page.
         this.getLog().error("problem during XSLT", throwable);
         // If createXMLSource threw before assigning, xmlSource is still null and null is stored.
         domNode = xmlSource != null ? xmlSource.getNode() : null;
         request.setAttribute("ef.current.dom", domNode);
         this.error(request, response, "Error during XSLT", throwable);
      }
   }

   /**
    * Returns null without error when the XML parameter is missing. Otherwise it wraps the loaded
    * document with its directory as system id.
    */
   protected DOMSource createXMLSource(HttpServletRequest request) throws IOException, SAXException, DocumentCreateException {
      DOMSource xmlSource = null;
      String xmlFile = request.getParameter(XML);

      // if the document is missing don't report an exception
      if (xmlFile == null)
         return xmlSource;

      // With backslashes turned into slashes, the lastIndexOf("/") below also finds the directory
      // in Windows-style paths. For example, data\orders\list.xml becomes data/orders/list.xml.
      xmlFile = xmlFile.replace('\\', '/');
      Document xml = this.getDocumentFromRequest(request, xmlFile);
      if (xml != null) {
         // Keeps the directory up to and including the last slash. For example,
         // data/orders/list.xml gives data/orders/, which DOMSource uses as the system id for
         // resolving relative references.
         xmlFile = xmlFile.substring(0, xmlFile.lastIndexOf("/") + 1);
         xmlSource = new DOMSource(xml, xmlFile);
      }
      return xmlSource;
   }

   /**
    * Returns null when no XSL parameter is given; createTransformationParams then adds no
    * transformer.xsl entry.
    */
   protected Source createXSLSource(HttpServletRequest request) {
      Source xslSource = null;
      String xslFile = request.getParameter(XSL);
      if (xslFile != null)
         xslSource = new StreamSource(xslFile.replace('\\', '/'));
      return xslSource;
   }

   protected Map<String, Object> createTransformationParams(DOMSource xmlSource, HttpServletRequest request, Source xslSource) {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("transformer.doc.in", xmlSource);
      params.put("transformer.request", request);
      if (xslSource != null) {
         params.put("transformer.xsl", xslSource);
      }
      String format = request.getParameter(FORMAT);
      // FORMAT wins over EF_METHOD. If both are missing, method is mapped to null, which HashMap
      // allows.
      if (format != null) {
         params.put("method", format);
      } else {
         params.put("method", request.getParameter("EF_METHOD"));
      }
      return params;
   }

   /**
    * Tries the map's content-type entry first, then the CONTENT parameter, then EF_METHOD. Only
    * the request-derived values pass through XMLUtils.findMediaType; a value from the map is
    * returned as it is.
    */
   private String findContentType(Map<String, Object> params) {
      
      String contentType = (String) params.get("content-type");
      if (Utils.isVoid(contentType)) {
         // fall back to the request parameters
         HttpServletRequest request = (HttpServletRequest) params.get("transformer.request");
         contentType = request.getParameter(CONTENT);
         if (Utils.isVoid(contentType)) {
            contentType = request.getParameter("EF_METHOD");
         }
         contentType = XMLUtils.findMediaType(contentType);
      }

      if (this.getLog().isDebugEnabled()) {
         this.getLog().debug("found content-type (" + contentType + ")");
      }
      return contentType;
   }
}
