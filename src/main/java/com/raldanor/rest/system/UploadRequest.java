package com.raldanor.rest.system;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A file to upload into a spooler: its name, its content, the target spooler (a new one when
 * not given) and the path in it (the root when not given).
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadRequest {

    /**
     * With chain = true, setters return this, so a request is built as new
     * UploadRequest().setFilename(...).setContent(...).
     */
    private String filename;

    private InputStream content;

    private String spoolerUri;

    private String path;
}
