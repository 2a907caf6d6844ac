/*
 * Resolves XML external entities from the classpath. Only the last path segment of the system ID
 * is used as the resource name. The lookup tries the class's package first and then the classpath
 * root. If Utils.isVoid reports the system ID as void, null is returned.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ClasspathEntityResolver implements EntityResolver {

  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {

    InputSource source = null;

    if (!Utils.isVoid(systemId)) {
      source = getInputSource(publicId, systemId);
    }

    return source;

  }

  private InputSource getInputSource(String publicId, String systemId) {

    InputSource inputSource = new InputSource(getResourceStream(systemId));

    inputSource.setPublicId(publicId);
    inputSource.setSystemId(systemId);

    return inputSource;

  }

  private InputStream getResourceStream(String systemId) {

    /*
     * extract the resource name
     */
    int index = systemId.lastIndexOf("/");

    if (index > 0) {
      systemId = systemId.substring(index + 1);
    }

    InputStream inputStream = getClass().getResourceAsStream(systemId);
    if (inputStream == null) {
      inputStream = getClass().getResourceAsStream("/" + systemId);
    }

    return inputStream;

  }

}
