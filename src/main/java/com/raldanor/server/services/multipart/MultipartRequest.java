package com.raldanor.server.services.multipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A parsed multipart/form-data request: its parameters, and its files saved in a directory.
 */
public class MultipartRequest {

    /**
     * Insertion order keeps the order of the body, so getFileNames lists fields in upload order.
     */
    private final Map<String, List<String>> parameters = new LinkedHashMap<>();
    private final Map<String, List<File>> files = new LinkedHashMap<>();

    /**
     * Reads the whole request body, saving the uploaded files in the given directory.
     *
     * @param request the multipart/form-data request
     * @param saveDirectory where the files are saved, under the name the browser gave them
     * @param contentLength the request content length
     * @throws IOException if the body cannot be read or a file cannot be written
     */
    public MultipartRequest(HttpServletRequest request, String saveDirectory, long contentLength) throws IOException {
        // Parameter values are decoded with the request charset, or UTF-8 when it has none.
        String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        PartParser parser = new DefaultPartParserFactory().createParser(request, contentLength);
        // Parts are read strictly in order, and each part's content is read here before the next
        // part is asked for, since it cannot be read afterwards.
        for (Part part = parser.readNextPart(); part != null; part = parser.readNextPart()) {
            if (!part.isFile()) {
                // A repeated field name adds a value to its list instead of replacing it.
                parameters.computeIfAbsent(part.getName(), k -> new ArrayList<>()).add(part.getValue(charset));
            } else if (((FilePart) part).getFileName() != null) {
                // Two uploads with the same file name write the same path, and the later content
                // replaces the earlier.
                File file = new File(saveDirectory, ((FilePart) part).getFileName());
                ((FilePart) part).writeTo(file);
                files.computeIfAbsent(part.getName(), k -> new ArrayList<>()).add(file);
            }
        }
    }

    /**
     * @return the first value of a parameter, or null
     */
    public String getParameter(String name) {
        List<String> values = parameters.get(name);
        // A list is only created when a value is added, so it is never empty and get(0) always
        // finds one.
        return values == null ? null : values.get(0);
    }

    /**
     * @return a new modifiable map of the parameters and their values
     */
    public Map<String, String[]> getParameterMap() {
        // A new map with copied arrays on each call; it does not keep the body order.
        Map<String, String[]> map = new HashMap<>();
        parameters.forEach((name, values) -> map.put(name, values.toArray(new String[0])));
        return map;
    }

    /**
     * @return the names of the parameters that carried files
     */
    public Enumeration<String> getFileNames() {
        return Collections.enumeration(files.keySet());
    }

    /**
     * @return the files uploaded with a parameter, or null
     */
    public List<File> getFiles(String name) {
        // The list held here, not a copy.
        return files.get(name);
    }

    /**
     * Points the uploaded files to another directory, where they have been moved.
     */
    public void resetWorkingDir(File directory) {
        // Only the paths are rebuilt from each file name; nothing is moved on disk, so the files
        // must already be in the directory.
        files.values().forEach(list -> list.replaceAll(file -> new File(directory, file.getName())));
    }
}
