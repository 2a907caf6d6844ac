/*
 * Base for servlets that work on DOM documents. It looks up the document cache, parser and
 * transformer through locate on each call. When a document is loaded from the cache, it records
 * the document and its path on the request and on the ContextUtils context, so later steps can
 * find them.
 */
package com.raldanor.server;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.xml.DocParser;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.common.utils.xml.DocumentCreateException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class XmlServlet extends ConfiguredServlet {

   protected DocumentCache createDocumentCache() {
      return this.locate(DocumentCache.class);
   }

   protected DocParser createDocParser() {
      return this.locate(DocParser.class);
   }

   protected DocTransformer createDocTransformer() {
      return this.locate(DocTransformer.class);
   }

   protected Document getDocumentFromRequest(HttpServletRequest request, String file) throws SAXException, IOException, DocumentCreateException {
      // Reads from the cache looked up fresh each call via createDocumentCache.
      Document document = this.createDocumentCache().getDocumentClone(file);
      // Runs even when the cache returns null, so the request and context then hold a null
      // document with the path.
      this.registerDOM(request, document, file);
      return document;
   }

   protected void registerDOM(HttpServletRequest request, Document document, String path) {
      // Request attributes and context both get the same document and path; XSLTServlet later
      // overwrites ef.current.dom on failure.
      request.setAttribute("ef.current.dom", document);
      request.setAttribute("ef.current.dom.path", path);
      ContextUtils.getContext().setDom(document);
      ContextUtils.getContext().setDomPath(path);
   }

}
