/*
 * Feeds a fixed multipart/form-data body to MultipartRequest through a proxy request and checks
 * the result. It covers repeated parameters, a file saved in the temp directory under its bare
 * name, a part with an empty filename, and a body cut short. The parse helper builds a fresh
 * request and stream for each body.
 */
package com.raldanor.server.services.multipart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A multipart/form-data body as an upload form posts it: parameters, files saved in the directory, and a body
 * cut short.
 */
class MultipartRequestTest {
    /**
     * Two values for title, a file part whose name carries a backslash ..\..\ prefix, and a part
     * with an empty filename and no content.
     */
    private static final String BODY = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nrun 1\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nrun 2\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"input\"; filename=\"..\\..\\in.txt\"\r\nContent-Type: text/plain\r\n\r\nline 1\nline 2\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"none\"; filename=\"\"\r\n\r\n\r\n--XyZ--\r\n";

    @TempDir
    Path dir;

    private MultipartRequest parse(String body) throws Exception {
        final BufferedServletInputStream in = new BufferedServletInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        // The proxy answers only content type, input stream and content length; every other method
        // returns null.
        final HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getContentType" -> "multipart/form-data; boundary=XyZ";
                    case "getInputStream" -> in;
                    // The body is ASCII, so its char length equals its byte length.
                    case "getContentLength" -> body.length();
                    default -> null;
                });
        // The temp directory receives saved files, and the body length is passed as the size
        // limit.
        return new MultipartRequest(request, dir.toString(), body.length());
    }

    @Test
    void readsParametersAndSavesFilesUnderTheirBareName() throws Exception {
        final MultipartRequest request = parse(BODY);
        assertEquals("run 1", request.getParameter("title"));
        assertArrayEquals(new String[] { "run 1", "run 2" }, request.getParameterMap().get("title"));
        // Only input is listed as a file. The part with an empty filename yields none.
        assertEquals(List.of("input"), Collections.list(request.getFileNames()));
        // The directory prefix is stripped, so the file is saved as in.txt inside dir.
        assertEquals(List.of(dir.resolve("in.txt").toFile()), request.getFiles("input"));
        assertEquals("line 1\nline 2", Files.readString(dir.resolve("in.txt")));
        assertThrows(TruncatedPartException.class, () -> parse(BODY.substring(0, BODY.indexOf("line 2"))));
    }
}
