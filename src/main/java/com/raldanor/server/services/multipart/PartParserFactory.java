package com.raldanor.server.services.multipart;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the parser of a multipart request.
 */
public interface PartParserFactory {

    /**
     * @param request the multipart/form-data request
     * @param contentLength its content length (<code>Long.MAX_VALUE</code> when chunked)
     * @return a parser of the request body
     * @throws IOException if the request is not a multipart one or cannot be read
     */
    PartParser createParser(HttpServletRequest request, long contentLength) throws IOException;
}
